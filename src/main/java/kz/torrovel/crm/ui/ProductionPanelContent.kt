/*
 * Renders one production row held in a JsonObject as the body of a column. It shows a header, the
 * name, the group label, the quantity with its weight, and a cancellation notice when that
 * applies, then chooses action buttons from the row's fields. The state holders are shared with
 * the caller, and the click lambdas receive them so that actions can write back to the caller.
 * Every button is disabled while saving is true. Each click lambda is cached in the composer's
 * slot table and rebuilt only when its listed inputs change. Every conditional block sits inside a
 * start/end replace group pair, and these pairs must stay balanced.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kotlinx.coroutines.CoroutineScope

/**
 * Acts as a ColumnScope content lambda: p1 is the column scope, p2 the composer, and p3 the
 * changed-flag bits passed in by the caller.
 */
internal class ProductionPanelContent(
    private val row: JsonObject,
    private val operationIds: Map<Map<String, String>, String>,
    private val scope: CoroutineScope,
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        // Returns early only when the caller's flags have 16 set and 1 clear and the composer
        // allows skipping; the previous output is then kept unchanged.
        if ((p3 and 17) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        // The trace section is opened only while tracing is active, and the matching check at the
        // end closes it.
        if (isTraceInProgress()) {
            traceEventStart(
                -20380580,
                p3,
                -1,
                "kz.torrovel.crm.ui.NativeProductionStatistics.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NativeProductionStatistics.kt:91)"
            )
        }
        Text(
            "${row.pText("document_no")} · ${row.pText("date")}",
            fontWeight = FontWeight.Bold
        )
        Text(row.pText("name"))
        Text(row.pText("group").productionGroupLabel())
        // kg is read raw so that a missing key (Kotlin null) can be told apart from an explicit
        // JSON null; both print "вес не указан", so {"kg": null} and {} give the same text.
        val kg: JsonElement? = row.get("kg")
        Text(
            "${
                row.pNumber("quantity").productionNumber()
            } ${row.pText("unit")} · ${
                if (kg != null && !kg.isJsonNull) "${
                    row.pNumber("kg").productionNumber()
                } кг" else "вес не указан"
            }"
        )
        // The fixed integer keys identify each replace group. A group is started and ended even
        // when its condition is false, so the slot table keeps the same shape on every pass.
        p2.startReplaceGroup(-1101209404)
        // The row counts as cancelled only when pText returns exactly "true".
        if (row.pText("cancelled") == "true") {
            Text(
                "Отменён · не включён в действующий выпуск",
                color = MaterialTheme.colorScheme.error
            )
        }
        p2.endReplaceGroup()
        p2.startReplaceGroup(-1101204943)
        // The weight can be entered only when the row reports "kg" as an explicit null.
        if (kg != null && kg.isJsonNull && row.pText("cancelled") != "true") {
            // A row with no kg key fails this test too, so it shows the missing-weight text but no
            // button, and a cancelled row never gets this button.
            p2.startReplaceGroup(-1101202578)
            // The lambda is rebuilt only when row is a different instance or nothing has been
            // stored yet (Composer.Companion.Empty); otherwise the cached lambda is reused across
            // recompositions.
            val rowChanged = p2.changedInstance(row)
            var onClick = p2.rememberedValue()
            if (rowChanged || onClick === Composer.Companion.Empty) {
                onClick = `NativeProductionStatisticsKt$NativeProductionStatistics$2$1$4$9$1$1$1`(
                    row,
                    weightRow,
                    weight,
                    reason
                )
                p2.updateRememberedValue(onClick)
            }
            p2.endReplaceGroup()
            // Reading saving.value during composition subscribes this content to it, so all the
            // buttons disable and re-enable together when a save starts or ends.
            TextButton(
                onClick as () -> Unit,
                enabled = !saving.value,
                content = `ComposableSingletons$NativeProductionStatisticsKt`.`lambda-7`
            )
        }
        p2.endReplaceGroup()
        p2.startReplaceGroup(-1101199137)
        // Rows in any other group get the single button built with classificationRow; unclassified
        // rows get the three buttons further down instead, so exactly one of the two branches
        // renders.
        if (row.pText("group") != "unclassified") {
            p2.startReplaceGroup(-1101197662)
            val rowChanged = p2.changedInstance(row)
            var onClick_1 = p2.rememberedValue()
            if (rowChanged || onClick_1 === Composer.Companion.Empty) {
                onClick_1 = `NativeProductionStatisticsKt$NativeProductionStatistics$2$1$4$9$1$2$1`(
                    row,
                    classificationRow
                )
                p2.updateRememberedValue(onClick_1)
            }
            p2.endReplaceGroup()
            TextButton(
                onClick_1 as () -> Unit,
                enabled = !saving.value,
                content = `ComposableSingletons$NativeProductionStatisticsKt`.`lambda-8`
            )
        }
        p2.endReplaceGroup()
        if (row.pText("group") == "unclassified") {
            p2.startReplaceGroup(-1101192610)
            // changedInstance compares the object inputs by identity, and changed compares bearer
            // and branchId by value; if any one of them differs, a fresh lambda carrying all the
            // shared state holders is built.
            val changed_2 = p2.changedInstance(operationIds) or p2.changedInstance(scope) or
                p2.changedInstance(api) or p2.changed(bearer) or p2.changed(branchId) or
                p2.changedInstance(row)
            var onClick_2 = p2.rememberedValue()
            if (changed_2 || onClick_2 === Composer.Companion.Empty) {
                onClick_2 = `NativeProductionStatisticsKt$NativeProductionStatistics$2$1$4$9$1$3$1`(
                    row, operationIds, scope, saving, api, bearer, branchId,
                    weightRow, classificationRow, notice, refresh, error
                )
                p2.updateRememberedValue(onClick_2)
            }
            p2.endReplaceGroup()
            TextButton(
                onClick_2 as () -> Unit,
                enabled = !saving.value,
                content = `ComposableSingletons$NativeProductionStatisticsKt`.`lambda-9`
            )
            p2.startReplaceGroup(-1101186751)
            // Uses the same inputs and rebuild rule as the previous button; only the lambda class
            // and the label content differ.
            val changed_3 = p2.changedInstance(operationIds) or p2.changedInstance(scope) or
                p2.changedInstance(api) or p2.changed(bearer) or p2.changed(branchId) or
                p2.changedInstance(row)
            var onClick_3 = p2.rememberedValue()
            if (changed_3 || onClick_3 === Composer.Companion.Empty) {
                onClick_3 = `NativeProductionStatisticsKt$NativeProductionStatistics$2$1$4$9$1$4$1`(
                    row, operationIds, scope, saving, api, bearer, branchId,
                    weightRow, classificationRow, notice, refresh, error
                )
                p2.updateRememberedValue(onClick_3)
            }
            p2.endReplaceGroup()
            TextButton(
                onClick_3 as () -> Unit,
                enabled = !saving.value,
                content = `ComposableSingletons$NativeProductionStatisticsKt`.`lambda-10`
            )
            p2.startReplaceGroup(-1101180449)
            // Third action for unclassified rows, cached under the same six inputs as the other
            // two.
            val changed_4 = p2.changedInstance(operationIds) or p2.changedInstance(scope) or
                p2.changedInstance(api) or p2.changed(bearer) or p2.changed(branchId) or
                p2.changedInstance(row)
            var onClick_4 = p2.rememberedValue()
            if (changed_4 || onClick_4 === Composer.Companion.Empty) {
                onClick_4 = `NativeProductionStatisticsKt$NativeProductionStatistics$2$1$4$9$1$5$1`(
                    row, operationIds, scope, saving, api, bearer, branchId,
                    weightRow, classificationRow, notice, refresh, error
                )
                p2.updateRememberedValue(onClick_4)
            }
            p2.endReplaceGroup()
            TextButton(
                onClick_4 as () -> Unit,
                enabled = !saving.value,
                content = `ComposableSingletons$NativeProductionStatisticsKt`.`lambda-11`
            )
        }
        // Closes the trace section opened at the start, under the same tracing check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
