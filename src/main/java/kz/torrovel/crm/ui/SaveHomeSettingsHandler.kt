/*
 * Wraps a combined home save as a no-argument callback that also carries the slot list, and passes
 * it all, with the same shared busy, data and error holders, in one call to onSaveHomeSettings.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kotlinx.coroutines.CoroutineScope

// Lambda: () -> Unit

class SaveHomeSettingsHandler(val scope: CoroutineScope, val tireService: MutableState<Boolean>, val slots: MutableState<List<String>>, val operationIds: MutableMap<Map<String, String>, String>, val api: MobileApi, val bearer: String, val branch: Long, val onSessionInvalid: () -> Unit, val busy: MutableState<Boolean>, val data: MutableState<JsonObject?>, val error: MutableState<String?>) : Function0<Unit> {
  override operator fun invoke() {
    onSaveHomeSettings(scope, tireService, slots, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error)
  }
}
