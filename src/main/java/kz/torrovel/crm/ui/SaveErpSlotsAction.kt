/*
 * Builds a field map for the ERP home preference action from the current slot list and passes it
 * to save with the shared state holders.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

// Saves the ERP home menu; each slot is sent as menu_slot_N, numbered from 1.

internal class SaveErpSlotsAction(private val slots: MutableState<List<String>>, private val operationIds: MutableMap<Map<String, String>, String>, private val api: MobileApi, private val bearer: String, private val branch: Long, private val onSessionInvalid: () -> Unit, private val busy: MutableState<Boolean>, private val data: MutableState<JsonObject?>, private val error: MutableState<String?>) {
  suspend fun run() {
    // Example: slots [a, b] give action plus menu_slot_1=a and menu_slot_2=b, while an empty list
    // sends only the action.
    val fields = buildMap {
      put("action", "save_erp_home_preferences")
      slots.value.forEachIndexed { index, slot ->
        put("menu_slot_" + (index + 1), slot)
      }
    }
    save(operationIds, api, bearer, branch, onSessionInvalid, busy, data, error, fields)
  }
}
