/*
 * Lays out a statement summary panel. The period heading comes from the result object, and the
 * opening balance, gross income, commissions, net credited, expense and closing balance come from
 * the sum object.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

/**
 * Net income and closing balance are the two figures passed the accent color.
 */
internal fun StatementPanelContent(
    result: JsonObject,
    sum: JsonObject
): @Composable ColumnScope.() -> Unit = {
    Text("${text(result, "from")} — ${text(result, "to")}", fontWeight = FontWeight.Bold)
    StatementValue("Остаток на начало", number(sum, "opening_balance"))
    StatementValue("Приход до комиссии", number(sum, "gross_income"))
    StatementValue("Комиссии", number(sum, "commission"))
    StatementValue("Фактически зачислено", number(sum, "net_income"), statementAccent)
    StatementValue("Расход", number(sum, "expense"))
    StatementValue("Остаток на конец", number(sum, "closing_balance"), statementAccent)
    if (number(sum, "unknown_commissions") > 0.0) {
        // Shown only when unknown_commissions in the sum is above 0.0; zero or less hides this
        // note.
        Text(
            "Для части старых операций комиссия не указана. Она не рассчитана предположительно.",
            color = statementMuted,
            fontSize = 12.sp
        )
    }
    Text(
        "Комиссия из прихода уже учтена в фактическом зачислении.",
        color = statementMuted,
        fontSize = 12.sp
    )
}
