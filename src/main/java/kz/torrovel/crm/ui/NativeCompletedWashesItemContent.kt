/*
 * Renders one lazy-list row by casting the item at the index to a JSON order and showing it in a
 * Panel built from that order and the shared editor state.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private class NativeCompletedWashesItemContent(
    private val items: List<Any?>,
    private val editor: MutableState<JsonObject?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index] as JsonObject
        Panel(NativeCompletedWashesPanelContent(order, editor))
    }
}
