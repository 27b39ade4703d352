/*
 * Lists each entry of the report's "days" array as two lines: the day with its formatted revenue,
 * then the paid and new-debt counts in smaller type.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.AnalyticsDaysPanel(report: JsonObject) {
    Heading("Движение по дням")
    rows(report, "days").forEach { row ->
        Text(text(row, "day") + " · " + analyticsMoney(text(row, "revenue")))
        // Only revenue goes through analyticsMoney; the counts are joined as the raw text values.
        Text(
            text(row, "paid_count") + " оплат · " + text(row, "unpaid_count") + " новый долг",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
