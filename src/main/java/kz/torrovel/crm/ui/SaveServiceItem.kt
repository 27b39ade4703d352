/*
 * Builds one of two payloads from a service edit form, chosen by the active section, then submits
 * it through save. The "bodies" section gives a vehicle type request, and any other section gives
 * a tariff request with branch, name, category, performer percent and prices. Only a true result
 * from save clears editingState, which ends the edit.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun saveServiceItem(
    item: JsonObject,
    sectionState: MutableState<String>,
    nameState: MutableState<String>,
    branchId: Long,
    prices: SnapshotStateMap<String, String>,
    categoryState: MutableState<String>,
    percentState: MutableState<String>,
    operationIds: MutableMap<Map<String, String>, String>,
    api: MobileApi,
    token: String,
    onLogout: () -> Unit,
    busyState: MutableState<Boolean>,
    dataState: MutableState<JsonObject?>,
    errorState: MutableState<String?>,
    editingState: MutableState<JsonObject?>
) {
    // Vehicle body types and tariffs are saved through different actions
    val payload = if (sectionState.value == "bodies") {
        mapOf(
            "action" to "vehicle_type_save",
            "vehicle_type_id" to text(item, "id").ifEmpty { "0" },
            "vehicle_type_name" to nameState.value
        )
    } else {
        buildMap {
            put("action", "save_tariff")
            put("tariff_branch_id", branchId.toString())
            // An empty master_index is sent as -1.
            put("master_index", text(item, "master_index").ifEmpty { "-1" })
            put("service_id", text(item, "id").ifEmpty { "0" })
            put("service_name", nameState.value)
            put("service_category", categoryState.value)
            put("performer_percent", percentState.value)
            // Each price key gets a prefix, so key sedan with value 5000 becomes price_sedan=5000.
            prices.forEach { (key, value) -> put("price_$key", value) }
        }
    }
    val saved = save(operationIds, api, token, branchId, onLogout, busyState, dataState, errorState, payload)
    if (saved) editingState.value = null
}
