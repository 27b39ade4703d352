/*
 * Shows two metrics side by side in a lazy-list item: today's amount, formatted by employeeMoney,
 * and today's job count, both read from the earnings object. Each metric takes weight 1f, so they
 * split the row evenly with 9.dp between them.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

@Composable
internal fun LazyItemScope.EmployeeTodayMetrics(
    earnings: JsonObject?,
) {
    // A null earnings object leaves both values null, and each falls back to an empty string
    // below.
    val todayAmount = earnings?.let { text(it, "today_amount") }
    val todayJobs = earnings?.let { text(it, "today_jobs") }
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        EmployeeMetric(
            "Сегодня",
            kz.torrovel.crm.ui.employeeMoney(todayAmount ?: ""),
            Modifier.weight(1f)
        )
        // A blank job count, such as the empty string from null earnings, displays as "0", while a
        // blank amount is passed to employeeMoney as "".
        val means: String = todayJobs ?: ""
        EmployeeMetric(
            "Работ",
            if (means.isBlank()) "0" else means,
            Modifier.weight(1f)
        )
    }
}
