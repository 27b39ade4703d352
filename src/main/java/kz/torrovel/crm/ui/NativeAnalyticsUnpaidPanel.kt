/*
 * Lists each open unpaid wash with its plate, name and amount, and adds a pay button when the
 * report allows payment. For rows marked managed, the button calls onFinance with the numeric id.
 * Otherwise it stores the id paired with "mark_wash_paid" in paymentState.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.AnalyticsUnpaidPanel(
    report: JsonObject,
    onFinance: (Long) -> Unit,
    paymentState: MutableState<Pair<String, String>?>
) {
    Heading("Неоплаченные мойки")
    Note("Все открытые долги этой точки, независимо от выбранного периода")
    rows(report, "unpaid").forEach { row ->
        Text(
            text(row, "plate_number") + " · " + text(row, "full_name"),
            fontWeight = FontWeight.Bold
        )
        Text(analyticsMoney(text(row, "total_amount")))
        // can_pay is read from report rather than from the row, so either every row gets a button
        // or none does.
        if (text(report, "can_pay") == "true") {
            TextButton(onClick = {
                if (text(row, "managed") == "true") onFinance(
                    text(
                        row,
                        "id"
                    ).toLong()
                ) else paymentState.value =
                    text(row, "id") to "mark_wash_paid"
            }) {
                Text("Оплатить")
            }
        }
        HorizontalDivider()
    }
    // When the unpaid list is empty, only the heading, the note and this message appear.
    if (rows(report, "unpaid").isEmpty()) Note("Открытых долгов нет")
}
