/*
 * Renders one entry of a lazy list of production items. It takes the item at the given index,
 * treats it as a JsonObject and draws it inside ProductionPanel. Changed flags for the item scope
 * and the index are worked out first to decide whether the whole call can be skipped.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.google.gson.JsonObject
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class ProductionItemContent(private val items: List<Any?>) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        // Records source location data for tooling and has no effect on what is drawn.
        sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = p4
        // A parameter's flags are filled in only when the caller left them unset: 4 or 2 for the
        // scope and 32 or 16 for the index, depending on whether the composer reports a change.
        if ((p4 and 6) == 0) {
            dirty = dirty or if (p3.changed(p1)) 4 else 2
        }
        if ((p4 and 48) == 0) {
            dirty = dirty or if (p3.changed(p2)) 32 else 16
        }
        // Example: an unchanged scope and index add 2 and 16. Skipping also needs the caller to
        // supply 128 without 1, because 147 masks 1, 2, 16 and 128, and 146 requires all of them
        // except 1.
        if ((dirty and 147) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // The cast throws ClassCastException if the list holds anything other than a JsonObject at
        // this index.
        val item = items[p2] as JsonObject
        p3.startReplaceGroup(1189403780)
        // rememberComposableLambda keeps one lambda instance under its key in this slot and
        // updates its body, so ProductionPanel gets a stable content lambda for this item.
        ProductionPanel(
            rememberComposableLambda(
                1129256115,
                true,
                `NativeProductionStatisticsKt$NativeProductionStatistics$2$1$4$6$1`(item)
            ) as @Composable ColumnScope.() -> Unit
        )
        p3.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

internal class ProductionItemContent(
    private val items: List<Any?>,
    private val operationIds: Map<String, String?>,
    private val coroutineScope: CoroutineScope,
    private val api: MobileApi,
    private val bearer: String,
    private val branchId: Long,
    private val weightRow: MutableState<JsonObject?>,
    private val weight: MutableState<String>,
    private val reason: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val classificationRow: MutableState<JsonObject?>,
    private val notice: MutableState<String?>,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a JsonObject, or this cast throws ClassCastException.
        val item = items[index] as JsonObject
        // Every row gets the same state holders, so weight, reason, saving and notice are shared
        // across items, not kept per row.
        ProductionPanel {
            ProductionPanelContent(
                item,
                operationIds,
                coroutineScope,
                api,
                bearer,
                branchId,
                weightRow,
                weight,
                reason,
                saving,
                classificationRow,
                notice,
                refresh,
                error,
            )
        }
    }
}
