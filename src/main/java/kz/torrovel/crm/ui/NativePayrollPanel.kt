/*
 * Shows one employee's payroll card with name, role and accrued amount, then either the settled
 * payment details or a button that starts settlement. The button only stores the person in the
 * shared settling state through SetSettlingAction. SettleButton and SettleCoroutine later send the
 * actual request.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

@Composable
fun ColumnScope.NativePayrollPanel(
  person: JsonObject,
  settled: JsonObject?,
  settling: MutableState<JsonObject?>,
  busy: MutableState<Boolean>,
) {
        Text(text(person, "full_name"), fontWeight = FontWeight.Bold)
        Text(text(person, "role"))
        // A missing or non-numeric amount is shown as zero.
        Text("${managementMoney(text(person, "amount").toDoubleOrNull() ?: 0.0)} начислено", fontWeight = FontWeight.Bold)
        if (settled != null) {
          // Falls back from paid_amount to amount, then to 0.0, so a record holding only amount
          // "5000" still shows 5000 as paid.
          val paid = text(settled, "paid_amount").toDoubleOrNull() ?: text(settled, "amount").toDoubleOrNull() ?: 0.0
          Text("Оплачено: ${managementMoney(paid)}")
          val withheld = text(settled, "deduction_amount").toDoubleOrNull() ?: 0.0
          // The reason is appended after the withheld sum only when it is non-blank.
          Text("Удержано: ${managementMoney(withheld)}" + if (text(settled, "deduction_reason").isBlank()) "" else " · ${text(settled, "deduction_reason")}")
        } else {
          // Remembered per person, so the handler object is rebuilt only when the person changes.
          val onSettle = remember(person) { SetSettlingAction(person, settling) }
          Button(enabled = !busy.value, onClick = onSettle) { Text("Рассчитать") }
        }
}
