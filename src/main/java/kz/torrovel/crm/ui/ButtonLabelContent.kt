/*
 * Renders the fixed label string as the content of a button row, with the usual skip check and an
 * optional trace section.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * label is fixed at construction, and the row scope passed as p1 is never used.
 */
internal class ButtonLabelContent(private val label: String) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
        // Skips when the flags show 16 without 1 and the composer allows skipping.
        if ((p3 and 17) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2004160617,
                p3,
                -1,
                "kz.torrovel.crm.ui.NativeProductionStatistics.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NativeProductionStatistics.kt:115)"
            )
        }
        Text(label)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
