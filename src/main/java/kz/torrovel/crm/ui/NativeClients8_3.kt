package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.google.gson.JsonObject

/**
 * Dialog button content that closes the file-verification dialog by clearing verifyFile. The
 * button is disabled while busy is set.
 */
internal class NativeClients8_3(
    private val verifyFile: MutableState<JsonObject?>,
    private val busy: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    public override
    fun invoke(composer: Composer, changed: Int) {
        // If the low two bits equal 2, the caller reports no change, so the whole body is skipped
        // when the composer allows it.
        if ((changed and 3 == 2) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val traceInProgress = isTraceInProgress()
            if (traceInProgress) {
                traceEventStart(
                    -1093342175,
                    changed,
                    -1,
                    "kz.torrovel.crm.ui.NativeClients.<anonymous>.<anonymous> (NativeClients.kt:123)"
                )
            }
            composer.startReplaceGroup(2003463683)
            // The click handler is only rebuilt when the dialog state changes.
            val invalid = composer.changed(verifyFile)
            val remembered = composer.rememberedValue()
            val onClick: () -> Unit
            // Composer.Empty means nothing is stored yet (first composition), so the handler has
            // to be created.
            if (invalid || remembered === Composer.Empty) {
                onClick = { verifyFile.value = null }
                composer.updateRememberedValue(onClick)
            } else {
                onClick = remembered as () -> Unit
            }
            composer.endReplaceGroup()
            // The button is enabled only while busy is false. Enabling is decided on every
            // composition, not cached with the handler.
            TextButton(
                onClick,
                null,
                busy.value.not(),
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$NativeClientsKt`.`lambda-21`,
                composer,
                805306368,
                506
            )
            // Closes the trace section only when tracing is on, to match the start above.
            val traceInProgress2 = isTraceInProgress()
            if (traceInProgress2) {
                traceEventEnd()
            }
        }
    }
}
