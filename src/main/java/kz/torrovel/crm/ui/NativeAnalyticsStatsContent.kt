/*
 * Shows the report label, then eight labelled figures laid out as equal-width metric tiles, two
 * per row. Revenue, cars served and average ticket come from stats; the other five figures come
 * from report itself.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
private fun LazyItemScope.AnalyticsStats(report: JsonObject, stats: JsonObject) {
    Note(text(report, "label"))
    // chunked(2) turns the eight pairs into four rows of two, and weight(1f) splits each row's
    // width evenly; an odd count would leave one tile filling the last row.
    listOf(
        "Выручка" to analyticsMoney(text(stats, "revenue")),
        "Машин обслужено" to analyticsNumber(text(stats, "total")),
        "Средний чек" to analyticsMoney(text(stats, "avg_ticket")),
        "Загрузка боксов" to analyticsNumber(text(report, "utilization"), 1) + "%",
        "Простой боксов" to analyticsNumber(text(report, "idle_minutes")) + " мин",
        "Расходы" to analyticsMoney(text(report, "expenses")),
        "Расчётная прибыль" to analyticsMoney(text(report, "profit")),
        "Начисления руководителям" to analyticsMoney(text(report, "management_payroll")),
    ).chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (title, value) -> Metric(title, value, Modifier.weight(1f)) }
        }
        // The 8 dp spacer follows every row, including the last.
        Spacer(Modifier.height(8.dp))
    }
}
