package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

/**
 * One lazy-list row that shows the totals for one label inside a ProductionPanel.
 */
internal class ProductionPanelItem(
    private val label: String,
    private val totals: JsonObject,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProductionPanel {
            ProductionPanelBody(label, totals)
        }
    }
}
