/*
 * Renders the list row at an index as a panel whose content is built from that item's JSON record.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.google.gson.JsonObject

class NativeClientsItemPanel20(
    private val items: List<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        @Suppress("UNUSED_PARAMETER")
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        @Suppress("UNUSED_PARAMETER") changed: Int,
    ) {
        // The entry must be a JsonObject, or this cast throws.
        val nativeItem = items[index] as JsonObject
        Panel({ NativeClientsItemPanelContent(nativeItem) })
    }
}
