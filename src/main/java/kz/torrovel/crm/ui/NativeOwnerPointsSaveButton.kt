/*
 * Renders the save button for an owner's point form. It is enabled only while busyState is false
 * and the unit, name and address fields all hold non-blank text. A click launches saveBranch on
 * the caller's scope, passing every form state, the operation id map, the API, the bearer token
 * and the branch through.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

@Composable
internal fun NativeOwnerPointsSaveButton(
    scope: CoroutineScope,
    operationIds: MutableMap<Map<String, String>, String>,
    api: MobileApi,
    bearer: String,
    branch: Long,
    dataState: MutableState<JsonObject?>,
    item: JsonObject,
    unitState: MutableState<String>,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    phoneState: MutableState<String>,
    activeState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    editPointState: MutableState<JsonObject?>,
) {
    // Phone and the active flag do not affect the enabled state; for example, unit "A", name
    // "Main" and a blank address leave the button disabled.
    val enabled = !busyState.value &&
        unitState.value.isNotBlank() &&
        nameState.value.isNotBlank() &&
        addressState.value.isNotBlank()
    TextButton(
        onClick = {
            scope.launch {
                // This runs inside the launched coroutine, so the click handler returns without
                // waiting; the busy, data, message and edit-point states go to saveBranch along
                // with the form fields.
                item.saveBranch(unitState, nameState, addressState, phoneState, activeState, operationIds, api, bearer, branch, busyState, dataState, messageState, editPointState)
            }
        },
        enabled = enabled,
    ) { Text("Сохранить") }
}
