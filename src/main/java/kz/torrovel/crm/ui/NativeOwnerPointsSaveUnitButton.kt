/*
 * Renders the save button of the unit editor. A click launches a coroutine in the given scope.
 * That coroutine builds a save_unit request from the form states and the edited item's id, and
 * passes it to saveEntry. When saveEntry returns true, it closes the editor by clearing
 * editUnitState.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

@Composable
internal fun NativeOwnerPointsSaveUnitButton(
    scope: CoroutineScope,
    operationIds: Map<Map<String, String>, String>,
    api: MobileApi,
    bearer: String,
    branch: Long,
    dataState: MutableState<JsonObject?>,
    item: JsonObject,
    nameState: MutableState<String>,
    codeState: MutableState<String>,
    hostState: MutableState<String>,
    activeState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    editUnitState: MutableState<JsonObject?>
) {
    TextButton(
        enabled = !busyState.value &&
            nameState.value.isNotBlank() &&
            codeState.value.isNotBlank(),
        onClick = {
            scope.launch {
                val saved = saveEntry(
                    operationIds,
                    api,
                    bearer,
                    branch,
                    busyState,
                    dataState,
                    messageState,
                    buildMap {
                        put("action", "save_unit")
                        put("id", text(item, "id").ifBlank { "0" })
                        put("name", nameState.value)
                        put("code", codeState.value)
                        put("public_host", hostState.value)
                        // is_active is sent only for active units
                        if (activeState.value) {
                            put("is_active", "1")
                        }
                    }
                )
                if (saved) {
                    editUnitState.value = null
                }
            }
        }
    ) {
        Text("Сохранить")
    }
}
