/*
 * Renders a payment history list inside a Compose column. Each entry in r's events rows becomes an
 * amount and method line, a date and comment line, an optional reversal button and a divider.
 * Pressing the button only stores that event in reverseEvent, and the caller decides what to do
 * with it.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class NativeFinanceHistory(
    private val r: JsonObject,
    private val reverseEvent: MutableState<JsonObject?>,
    private val busy: MutableState<Boolean>,
    private val paymentPending: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Heading("История оплат")
        rows(r, "events").forEach { event ->
            val money = minorMoney(text(event, "amount_minor"))
            // Unknown or missing method codes fall back to the Способ не указан label instead of
            // showing the raw code.
            val method = mapOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Перечисление")[text(event, "method")] ?: "Способ не указан"
            Text("$money ₸ · $method")
            Text("${text(event, "occurred_at")} · ${text(event, "comment")}", style = MaterialTheme.typography.bodySmall)
            // The button appears when r allows reversal or marks the user as owner; both flags
            // count only when their text is exactly true.
            if (text(r, "can_reverse_payment") == "true" || text(r, "owner") == "true") {
                // The button's lambda sets reverseEvent to this particular event.
                val ev = event
                // Reversal entries themselves cannot be reversed
                if (text(ev, "kind") != "reversal") TextButton(
                    { reverseEvent.value = ev },
                    enabled = !busy.value && !paymentPending.value
                ) { Text("Отменить оплату") }
            }
            HorizontalDivider()
        }
    }
}
