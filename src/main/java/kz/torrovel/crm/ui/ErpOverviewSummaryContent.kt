/*
 * Renders a two-line summary inside the caller's Compose column: the open demand count from the
 * JSON summary in bold, then the formatted shortage quantity in the warning colour.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

internal class ErpOverviewSummaryContent(private val summary: JsonObject) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "Потребности в производстве: ${long(summary, "open_demands")}",
            fontWeight = FontWeight.Bold
        )
        Text(
            "Дефицит: ${erpNumber(decimal(summary, "shortage_qty"))}",
            color = erpWarning
        )
    }
}
