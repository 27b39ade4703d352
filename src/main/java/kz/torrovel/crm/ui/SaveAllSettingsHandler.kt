/*
 * Bundles everything a combined save needs into a no-argument callback: the coroutine scope, the
 * shared busy, data and error holders, the edited tire service, slot, context and module values,
 * and API access with branch and a session-invalid callback, all forwarded to onSaveAllSettings.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.MobileApi
import kotlinx.coroutines.CoroutineScope

// Lambda: () -> Unit

class SaveAllSettingsHandler(val scope: CoroutineScope, val busy: MutableState<*>, val data: MutableState<*>, val error: MutableState<*>, val tireService: MutableState<*>, val slots: MutableState<*>, val context: MutableState<*>, val moduleState: MutableState<*>, val operationIds: Map<Map<String, String>, String>, val api: MobileApi, val bearer: String, val branch: Long, val onSessionInvalid: () -> Unit, val settingsState: MutableState<*>, val chatGroupSyncState: MutableState<*>, val chatGroupUserState: MutableState<*>) : Function0<Unit> {
  override operator fun invoke() {
    onSaveAllSettings(scope, busy, data, error, tireService, slots, context, moduleState, operationIds, api, bearer, branch, onSessionInvalid, settingsState, chatGroupSyncState, chatGroupUserState)
  }
}
