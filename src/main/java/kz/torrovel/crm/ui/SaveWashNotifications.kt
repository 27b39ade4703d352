/*
 * Collects the wash notification settings into a save_wash_notifications payload and submits it
 * through save, discarding the returned result. The minute fields are sent as raw strings without
 * parsing. Each toggle adds its key with 1 only when it is on, so an option that is off is sent by
 * leaving its key out.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun saveWashNotifications(
    leadState: MutableState<String>,
    repeatState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    soundState: MutableState<Boolean>,
    vibrationState: MutableState<Boolean>,
    untilReadyState: MutableState<Boolean>,
    rolesState: MutableState<Set<String>>,
    operationIds: MutableMap<Map<String, String>, String>,
    api: MobileApi,
    token: String,
    branchId: Long,
    onLogout: () -> Unit,
    busyState: MutableState<Boolean>,
    dataState: MutableState<JsonObject?>,
    errorState: MutableState<String?>
) {
    save(
        operationIds,
        api,
        token,
        branchId,
        onLogout,
        busyState,
        dataState,
        errorState,
        buildMap {
            put("action", "save_wash_notifications")
            put("notify_lead_minutes", leadState.value)
            put("notify_repeat_minutes", repeatState.value)
            if (enabledState.value) put("notify_enabled", "1")
            if (soundState.value) put("notify_sound", "1")
            if (vibrationState.value) put("notify_vibration", "1")
            if (untilReadyState.value) put("notify_until_ready", "1")
            // Roles go out as indexed keys in the set's iteration order, so two roles give
            // notify_roles[0] and notify_roles[1]. An empty set adds no role keys.
            rolesState.value.forEachIndexed { index, role ->
                put("notify_roles[$index]", role)
            }
        }
    )
}
