/*
 * Offers two ways to fill a production panel: the free function puts the error-and-refresh content
 * inside it, while the class keeps a label and a totals object and renders the panel body from
 * them through its Content extension.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
internal fun LazyItemScope.ProductionPanelItem(
    errorState: MutableState<String>,
    dataState: MutableState<JsonObject?>,
    refreshState: MutableIntState,
) {
    ProductionPanel {
        ErrorAndRefreshContent(
            errorState = errorState,
            dataState = dataState,
            refreshState = refreshState,
        )
    }
}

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
