/*
 * Saves a branch from the point editor: the receiver JSON supplies only the id, and every other
 * field comes from the form's states. The request map goes to saveEntry together with the shared
 * busy, data and message states. The editor closes only when saveEntry reports success.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun com.google.gson.JsonObject.saveBranch(
    unitState: MutableState<String>,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    phoneState: MutableState<String>,
    activeState: MutableState<Boolean>,
    operationIds: Map<Map<String, String>, String>,
    api: MobileApi,
    bearer: String,
    branch: Long,
    busyState: MutableState<Boolean>,
    dataState: MutableState<JsonObject?>,
    messageState: MutableState<String?>,
    editPointState: MutableState<JsonObject?>
) {
    val saved = saveEntry(
        operationIds,
        api,
        bearer,
        branch,
        busyState,
        dataState,
        messageState,
        buildMap {
            put("action", "save_branch")
            // A missing or blank id is sent as "0".
            put("id", text(this@saveBranch, "id").ifBlank { "0" })
            put("business_unit_id", unitState.value)
            put("name", nameState.value)
            put("address", addressState.value)
            put("phone", phoneState.value)
            // is_active is sent only for active branches
            if (activeState.value) {
                put("is_active", "1")
            }
        }
    )
    // If the save fails, editPointState keeps its object, so the form stays open with the user's
    // input.
    if (saved) {
        editPointState.value = null
    }
}
