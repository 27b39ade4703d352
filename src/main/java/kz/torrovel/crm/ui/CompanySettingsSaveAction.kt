/*
 * Builds the save request for one edited item from the form values and the active flag, then
 * passes it to the shared save routine.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

internal class CompanySettingsSaveAction(
	private val values: SnapshotStateMap<String, String>,
	private val item: JsonObject,
	private val active: MutableState<Boolean>,
	private val receipts: Map<Map<String, String>, String>,
	private val api: MobileApi,
	private val bearer: String,
	private val branch: Long,
	private val busy: MutableState<Boolean>,
	private val editing: MutableState<JsonObject?>,
	private val deleting: MutableState<Boolean>,
	private val error: MutableState<String>,
	private val data: MutableState<JsonObject?>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The form values are copied first so that edits made while the request runs do not change
        // it. In the + chain, later keys win, so action, id and is_active replace any form field
        // with those names. For example, {name=A} with a blank item id gives {name=A, action=save,
        // id=0}.
        val current = values.toMap()
        // A blank id is sent as "0"
        val payload = current + mapOf("action" to "save", "id" to (item.text("id").ifBlank { "0" })) +
            if (active.value) mapOf("is_active" to "1") else emptyMap()
        // This passes the same shared states as the delete button does, though the arguments come
        // in a different order.
        save(receipts, api, bearer, branch, busy, editing, deleting, error, data, payload)
    }
}
