/*
 * Composable body for a photo-input button label, written as a class that implements the
 * (RowScope, Composer, Int) function type. Each run reads busyState and shows a waiting text while
 * busy and an apply text otherwise. The run is skipped when the changed bits allow it, and it is
 * wrapped in trace events while tracing is active.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class NativePhotoInputApplyLabel(
    private val busyState: MutableState<Boolean>,
) : (RowScope, Composer, Int) -> Unit {
    override operator fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // When changed masked with 0x11 equals 16 and the composer reports skipping, the previous
        // output is kept; for example, 16 or 48 pass the mask test, but 17 does not.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1178891031,
                changed,
                -1,
                "kz.torrovel.crm.ui.NativePhotoInput.<anonymous>.<anonymous>.<anonymous> (NativePhotoInput.kt:224)",
            )
        }
        // busyState.value is read during composition, so flipping it recomposes this label with
        // the other text.
        Text(
            text = if (busyState.value) "Уточняем марку…" else "Применить",
            composer = composer,
            changed = 0,
            changed1 = 0,
            mask0 = 131070,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
