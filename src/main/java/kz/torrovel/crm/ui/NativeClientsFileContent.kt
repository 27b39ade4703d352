/*
 * Renders one client document: its original name, verification status and reason as text. It also
 * shows a button that opens the file through the shared media state. A second button, offered only
 * when the loaded data permits, puts this file into verifyFile for review.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class NativeClientsFileContent(
    private val file: JsonObject,
    private val media: MutableState<PrivateMedia?>,
    private val verifyFile: MutableState<JsonObject?>,
    private val data: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(text(file, "original_name"))
        Text(text(file, "verification_status"))
        Text(text(file, "verification_reason"))
        // Clicking only assigns a PrivateMedia request, keyed by this file's id, to media; nothing
        // is displayed from this function.
        TextButton(onClick = {
            media.value = PrivateMedia("identity-document", mapOf("id" to text(file, "id")), "Документ клиента")
        }, content = { Text("Открыть файл") })
        // Verification is offered only when the loaded data allows setting a status.
        data.value?.let { text(it, "can_set_status") }.takeIf { it == "true" }?.let {
            // The check compares against the exact string "true", so a null data or any other
            // value leaves this button out.
            TextButton(onClick = { verifyFile.value = file }, content = { Text("Проверить документ") })
        }
    }
}
