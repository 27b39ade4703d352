/*
 * Turns the photo and voice toggles into a save_ai_flags payload and hands it to save, together
 * with the session, the branch and the busy, data and error state holders.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi

internal suspend fun saveAiFlags(
    photoState: MutableState<Boolean>,
    voiceState: MutableState<Boolean>,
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
            put("action", "save_ai_flags")
            // Flags are only sent when switched on
            if (photoState.value) put("photo_enabled", "1")
            // An off toggle leaves its key out entirely, so with both toggles off the payload
            // holds only the action.
            if (voiceState.value) put("voice_enabled", "1")
        }
    )
}
