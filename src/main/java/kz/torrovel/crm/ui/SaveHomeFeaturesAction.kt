/*
 * Builds the field map for the home features action from the tire service toggle and passes it to
 * save with the shared state and operationIds map.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

// Saves the home features; the tire service flag is sent only when it is switched on.

internal class SaveHomeFeaturesAction(private val tireService: MutableState<Boolean>, private val operationIds: MutableMap<Map<String, String>, String>, private val api: MobileApi, private val bearer: String, private val branch: Long, private val onSessionInvalid: () -> Unit, private val busy: MutableState<Boolean>, private val data: MutableState<JsonObject?>, private val error: MutableState<String?>) {
  suspend fun run() {
    val fields = buildMap {
      put("action", "save_home_features")
      // When the toggle is off, the map holds only the action key, so no explicit disabled value
      // is sent.
      if (tireService.value) {
        put("tire_service_enabled", "1")
      }
    }
    save(operationIds, api, bearer, branch, onSessionInvalid, busy, data, error, fields)
  }
}
