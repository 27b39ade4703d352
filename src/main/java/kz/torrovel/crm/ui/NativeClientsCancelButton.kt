/*
 * Shows a cancel button labelled "Отмена" that sets verifyFile to null, and is disabled while busy
 * is true.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

internal class NativeClientsCancelButton(
    private val verifyFile: MutableState<JsonObject?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click handler is only rebuilt when the dialog state changes.
        val onClick: () -> Unit = remember(verifyFile) { { verifyFile.value = null } }
        // busy is read during composition, so a change to it recomposes the button and flips
        // enabled.
        TextButton(
            onClick,
            enabled = busy.value.not(),
            content = { Text("Отмена") },
        )
    }
}
