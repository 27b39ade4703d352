/*
 * Turns a list of JSON regulation entries into a row renderer for a lazy list. Calling the
 * instance with an index wraps that entry in a Panel and hands it, together with the shared values
 * map and result state, to RegulationPanelContent.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

class NativeRegulationItem (
    private val items: List<JsonObject>,
    private val values: SnapshotStateMap<String, Any?>,
    private val resultDelegate: MutableState<JsonObject>
){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val obj = items[index]
        // Each regulation entry is rendered inside its own panel
        Panel {
            RegulationPanelContent(
                entity = obj,
                values = values,
                resultDelegate = resultDelegate
            )
        }
    }
}
