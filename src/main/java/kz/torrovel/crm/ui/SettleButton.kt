/*
 * Confirm button for a payroll settlement. Each tap launches SettleCoroutine.settle in the
 * supplied scope. One SettleCoroutine is remembered per person, so its pending operation id
 * survives recomposition. The busy, deduction and reason states decide whether the button can be
 * pressed.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

class SettleButton(
  private val scope: CoroutineScope,
  private val api: MobileApi,
  private val bearer: String,
  private val branch: Long,
  private val person: JsonObject,
  private val from: MutableState<String>,
  private val to: MutableState<String>,
  private val withheld: Double,
  private val gross: Double,
  private val busy: MutableState<Boolean>,
  private val deduction: MutableState<String>,
  private val reason: MutableState<String>,
  private val notice: MutableState<String>,
  private val settling: MutableState<JsonObject?>,
  private val data: MutableState<JsonObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
          // Kept across taps, so confirming the same settlement again reuses its operation id.
          val settle = remember(person) { SettleCoroutine(api, bearer, branch, person, busy, from, to, deduction, reason, notice, settling, data) }
          TextButton(
            onClick = { scope.launch { settle.settle() } },
            enabled = !busy.value && withheld in 0.0..gross && (withheld == 0.0 || reason.value.isNotBlank()),
          ) { Text("Подтвердить") }
    }

}
