/*
 * Shows a text button that launches a delete request for the item held in editing. The request
 * goes through the shared save routine, which also gets the receipts map, api, bearer, branch and
 * the busy, editing, deleting, error and data states.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

internal class CompanySettingsButton(
	private val scope: CoroutineScope,
	private val receipts: Map<Map<String, String>, String>,
	private val api: MobileApi,
	private val bearer: String,
	private val branch: Long,
	private val editing: MutableState<JsonObject?>,
	private val data: MutableState<JsonObject?>,
	private val busy: MutableState<Boolean>,
	private val deleting: MutableState<Boolean>,
	private val error: MutableState<String>
) {
	@Composable
	operator fun invoke() {
		// The id is read from editing at click time, so editing must hold an item by then. The
		// button is disabled while busy is true, so a second request cannot be started from here.
		TextButton(onClick = { scope.launch { save(receipts, api, bearer, branch, busy, editing, deleting, error, data, mapOf("action" to "delete", "id" to editing.value!!.text("id"))) } }, enabled = !busy.value) {
			NativeCompanySettingsButtonLabel()
		}
	}
}
