/*
 * Renders one transaction row: its date, a title, the signed amount labelled as income or expense,
 * an optional commission line and a details hint.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

/**
 * The title uses reference unless it is blank, then transaction_no. An amount_delta of exactly 0.0
 * counts as income with the accent color, while -150.0 is shown as expense in a fixed color.
 */
internal fun StatementRowContent(
    row: JsonObject
): @Composable ColumnScope.() -> Unit = {
    Text(text(row, "transaction_date"), color = statementMuted, fontSize = 12.sp)
    Text(
        text(row, "reference").ifBlank { text(row, "transaction_no") },
        fontWeight = FontWeight.Bold
    )
    StatementValue(
        if (number(row, "amount_delta") >= 0.0) "Приход" else "Расход",
        number(row, "amount_delta"),
        if (number(row, "amount_delta") >= 0.0) statementAccent else Color(0xFFFFB86B)
    )
    if (flag(row, "commission_known")) {
        // The commission line appears only when commission_known is set, so no amount is shown for
        // rows without it.
        Text(
            "Комиссия: ${statementMoney(number(row, "commission_amount"))}",
            color = statementMuted,
            fontSize = 12.sp
        )
    }
    Text("Подробнее →", color = statementAccent)
}
