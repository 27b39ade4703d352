/*
 * Wraps the summary built from result and sum in a StatementPanel for use as a lazy-list item,
 * passing no onClick.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal fun StatementPanelItem(
    result: JsonObject,
    sum: JsonObject
): @Composable LazyItemScope.() -> Unit = {
    StatementPanel(
        content = StatementPanelContent(result, sum)
    )
}
