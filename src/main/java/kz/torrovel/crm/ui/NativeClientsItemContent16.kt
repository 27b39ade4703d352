/*
 * Renders one lazy list row by casting the entry at the given index of items to a JSON object and
 * placing it in Panel, with content built from that item alone. Recomposition is skipped when the
 * dirty flags show that neither scope nor index changed, and the earlier output is then reused.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.google.gson.JsonObject

public class NativeClientsItemContent16(private val items: List<Any?>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public override
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 6 == 0) {
            // The scope adds 4 if it changed or 2 if not, and the index adds 32 or 16; each is
            // asked only when changed leaves those bits at 0.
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
            // A bad index, or a null or non-JsonObject entry, throws here before any group is
            // opened.
            val item = items.get(index) as JsonObject
            composer.startReplaceGroup(94443693)
            Panel(
                rememberComposableLambda(950823368, true, NativeClients6_1_13_1(item), composer, 54),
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
