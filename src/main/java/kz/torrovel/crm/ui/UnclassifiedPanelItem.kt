/*
 * Shows an error-coloured notice inside a production panel with how many releases have no section,
 * taken from the report's unclassified_count field.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class UnclassifiedPanelItem(
    private val report: JsonObject,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProductionPanel {
            // toInt drops any fractional part of the number before it is placed into the message.
            Text(
                "Раздел не определён у ${pNumber(report, "unclassified_count").toInt()} выпусков. Выберите группу в документе ниже. Они пока не включены в итоги.",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
