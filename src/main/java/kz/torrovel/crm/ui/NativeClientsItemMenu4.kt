/*
 * Draws one list row as a menu button for the client record at an index. The title is the full
 * name, and the second line joins phone, visit count and formatted spend. The click action is
 * built from that item and the shared selected state.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

class NativeClientsItemMenu4(
    private val items: List<Any?>,
    private val selectedDelegate: MutableState<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        @Suppress("UNUSED_PARAMETER")
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        @Suppress("UNUSED_PARAMETER") changed: Int,
    ) {
        // The entry must be a JsonObject, or this cast throws.
        val item = items[index] as JsonObject
        MenuButton(
            item.text("full_name"),
            "${item.text("phone")} · ${item.text("visits")} визитов · ${nativeClientsAmount(item.text("spend"))}",
            // the click action is kept across recompositions for the same item
            remember(item) { NativeClientsItemMenuAction(item, selectedDelegate) },
        )
    }
}
