/*
 * Renders the list row at an index as a panel whose content gets the item's JSON record with the
 * media, verify-file and data states; every row receives the same three state holders.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

class NativeClientsItemPanel8(
    private val items: List<Any?>,
    private val mediaDelegate: MutableState<Any?>,
    private val verifyFileDelegate: MutableState<Any?>,
    private val dataDelegate: MutableState<Any?>,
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
        Panel({ NativeClientsItemPanelContent8(nativeItem, mediaDelegate, verifyFileDelegate, dataDelegate) })
    }
}
