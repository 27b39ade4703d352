/*
 * Exposes a tire service toggle as a no-argument callback, keeping the toggle state, operationIds
 * map, API access, branch and state holders until invocation forwards them to onToggleTireService.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kotlinx.coroutines.CoroutineScope

// Lambda: () -> Unit

class ToggleTireServiceHandler(val scope: CoroutineScope, val tireService: MutableState<Boolean>, val operationIds: MutableMap<Map<String, String>, String>, val api: MobileApi, val bearer: String, val branch: Long, val onSessionInvalid: () -> Unit, val busy: MutableState<Boolean>, val data: MutableState<JsonObject?>, val error: MutableState<String?>) : Function0<Unit> {
  override operator fun invoke() {
    onToggleTireService(scope, tireService, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error)
  }
}
