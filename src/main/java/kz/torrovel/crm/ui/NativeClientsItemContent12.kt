/*
 * Renders one row of a lazy list. It takes the entry at the given index from items, treats it as a
 * JSON object and places it inside Panel. Panel's content is a remembered composable built from
 * that item and the five shared states. The dirty flags gathered from scope and index decide
 * whether the row is recomposed or its previous output reused. The states are passed through as
 * the same objects the caller holds.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.google.gson.JsonObject

public class NativeClientsItemContent12(
    private val items: List<Any?>,
    private val serviceVehicle: MutableState<JsonObject?>,
    private val rebindVehicle: MutableState<JsonObject?>,
    private val media: MutableState<MediaFilterState?>,
    private val data: MutableState<Map<String?, List<JsonObject?>?>?>,
    private val selected: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public override
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Records this group's source position for Compose tooling.
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits at 0, the composer is asked directly and adds 4 if
        // scope changed or 2 if not; the index check below adds 32 or 16 the same way.
        if (changed and 6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed.
        if ((dirty and 0x93 == 146) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val traceInProgress = isTraceInProgress()
            if (traceInProgress) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // An index outside items throws IndexOutOfBoundsException, and a null or
            // non-JsonObject entry throws ClassCastException from the cast.
            val item = items.get(index) as JsonObject
            composer.startReplaceGroup(93128859)
            // rememberComposableLambda keeps one lambda instance across recompositions and updates
            // its captured block, so Panel is not handed new content on every pass.
            Panel(
                rememberComposableLambda(
                    188942057,
                    true,
                    NativeClients6_1_11_1(
                        item,
                        serviceVehicle,
                        rebindVehicle,
                        media,
                        data,
                        selected
                    ),
                    composer,
                    54
                ),
                composer,
                6
            )
            composer.endReplaceGroup()
            val traceInProgress2 = isTraceInProgress()
            if (traceInProgress2) {
                traceEventEnd()
            }
        }
    }
}
