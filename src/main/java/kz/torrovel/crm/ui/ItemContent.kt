/*
 * Renders a lazy-list row by index; clicking it stores that row in the shared selection state.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

internal fun ItemContent(
    items: List<JsonObject>,
    selectedState: MutableState<JsonObject?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = items[index]
    val onClick = remember(selectedState, row) {
        // Keyed on the row too, so a different row at this index gets its own action.
        SelectRowAction(row, selectedState)
    }
    StatementPanel(
        onClick = onClick,
        content = StatementRowContent(row)
    )
}
