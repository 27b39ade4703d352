/*
 * Shows the button that saves a correction to a completed wash order. A click launches a coroutine
 * that marks the screen busy and posts the chosen services, employees and extra-payment fields to
 * the completed-washes save call. On success it closes the editor and reloads the list. The
 * finally block clears busy on every path.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

@Composable
internal fun NativeCompletedWashesSaveButton(
    scope: CoroutineScope,
    order: JsonObject,
    services: MutableState<Set<String>>,
    employees: MutableState<Set<String>>,
    extraPaid: MutableState<Boolean>,
    extraAmount: MutableState<String>,
    method: MutableState<String>,
    api: MobileApi,
    bearer: String,
    branch: Long,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    editor: MutableState<JsonObject?>,
    data: MutableState<JsonObject?>
) {
    // A received extra payment needs a positive amount.
    val enabled = !busy.value && services.value.isNotEmpty() && employees.value.isNotEmpty() &&
        (!extraPaid.value || (extraAmount.value.replace(',', '.').toDoubleOrNull() ?: 0.0) > 0.0)
    TextButton(onClick = {
        scope.launch {
            busy.value = true
            try {
                val body = buildMap {
                    put("action", "correct_services")
                    put("queue_id", order.text("id"))
                    // A new random id is made for each click, so every save attempt carries its
                    // own operation id.
                    put("operation_id", UUID.randomUUID().toString())
                    // Indexed keys such as service_ids[0] and service_ids[1] send the set as an
                    // array field, in the set's iteration order.
                    services.value.forEachIndexed { index, id -> put("service_ids[$index]", id) }
                    employees.value.forEachIndexed { index, id -> put("employee_ids[$index]", id) }
                    if (extraPaid.value) put("additional_payment_received", "1")
                    // The amount is sent even when no extra payment was received, and a blank
                    // field becomes "0".
                    put("additional_payment_amount", extraAmount.value.ifBlank { "0" })
                    put("additional_payment_method", method.value)
                }
                val saved = api.nativeSave(bearer, branch, "completed-washes", body)
                notice.value = saved.text("message")
                // Only an ok value of exactly "true" counts as success. Otherwise the server
                // message stays shown, or a fallback when it is blank, and the editor stays open.
                if (saved.text("ok") != "true") {
                    if (notice.value.isBlank()) notice.value = "Не удалось сохранить исправление."
                    return@launch
                }
                editor.value = null
                loadNativeCompletedWashes(api, bearer, branch, busy, data, notice)
            } catch (_: Exception) {
                notice.value = "Не удалось сохранить исправление."
            } finally {
                // This also runs after the early return and after the reload.
                busy.value = false
            }
        }
    }, enabled = enabled) {
        Text("Сохранить исправление", fontWeight = FontWeight.Bold)
    }
}
