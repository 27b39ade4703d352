/*
 * Shows a text button that clears the weight row being edited by setting weightRow to null. The
 * button is disabled while saving is true, and its label comes from a shared singleton lambda.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.google.gson.JsonObject

internal class ResetWeightButtonContent(
    private val weightRow: MutableState<JsonObject?>,
    private val saving: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Composer, p2: Int) {
        // Skips only when the flags hold 2 without 1 and the composer allows skipping.
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                645966403,
                p2,
                -1,
                "kz.torrovel.crm.ui.NativeProductionStatistics.<anonymous> (NativeProductionStatistics.kt:112)"
            )
        }
        val onClick = run {
            // The click lambda is stored once, with no keys, so later recompositions reuse it; it
            // writes to the weightRow holder that was captured on the first composition.
            val state = weightRow
            p1.startReplaceGroup(-1628047137)
            var remembered = p1.rememberedValue()
            if (remembered === Composer.Companion.Empty) {
                remembered = { state.value = null }
                p1.updateRememberedValue(remembered)
            }
            p1.endReplaceGroup()
            remembered as () -> Unit
        }
        TextButton(
            onClick,
            enabled = !saving.value,
            content = `ComposableSingletons$NativeProductionStatisticsKt`.`lambda-16`
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
