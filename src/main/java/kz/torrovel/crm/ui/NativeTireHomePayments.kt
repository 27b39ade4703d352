/*
 * Renders today's received total and one line per payment method from the summary held in the
 * shared state, replacing known method codes with display labels.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

/**
 * Shows today's received total and the amount per payment method.
 */
@Composable
fun ColumnScope.nativeTireHomePayments(data: MutableState<JsonObject?>) {
    val root = data.value
    // With no summary loaded, the total shows a dash instead of a number.
    Text(text = "Принято сегодня: ${root?.text("received_today") ?: "—"} ₸", fontWeight = FontWeight.Bold)
    val labels =
        mapOf("cash" to "Наличные", "card" to "POS-терминал", "kaspi" to "Kaspi", "bank" to "Безналичные")
    for (row in (data.value?.rows("payments_today") ?: emptyList())) {
        // A code missing from the map, such as "other", is shown as received.
        Text(text = "${labels[row.text("method")] ?: row.text("method")}: ${row.text("amount")} ₸")
    }
}
