/*
 * Renders the button that saves an identity verification decision for one file. On click it starts
 * a coroutine that calls saveClient with an identity_verify action carrying the file id, decision
 * and reason, together with the shared busy, selected, notice and reload state. When that call
 * returns, it clears verifyFile. The button is enabled only while busy is false and the reason has
 * non-blank text.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

internal class NativeClientsSubmitButton(
    private val scope: CoroutineScope,
    private val operations: MutableMap<Map<String, String>, String>,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val file: JsonObject,
    private val decision: MutableState<String>,
    private val reason: MutableState<String>,
    private val verifyFile: MutableState<JsonObject?>,
    private val busy: MutableState<Boolean>,
    private val selected: MutableState<String>,
    private val notice: MutableState<String>,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Sends the verification decision, then clears the file under review.
        val submit: () -> Unit = remember(scope, operations, api, bearer, branch, file, decision, reason, verifyFile) {
            {
                // launch returns at once, so the click handler does not wait for the save to
                // finish.
                scope.launch {
                    saveClient(
                        operations, api, bearer, branch, busy, selected, notice, reload,
                        mapOf(
                            "action" to "identity_verify",
                            "file_id" to text(file, "id"),
                            "decision" to decision.value,
                            "reason" to reason.value,
                        )
                    )
                    // This runs only if saveClient returns normally; if it throws, verifyFile
                    // still holds the file.
                    verifyFile.value = null
                }
            }
        }
        // Only reason is checked here: a reason of "  " disables the button, while an empty
        // decision still lets it submit.
        TextButton(
            onClick = submit,
            enabled = !busy.value && reason.value.isNotBlank(),
            content = { Text("Сохранить проверку") },
        )
    }
}
