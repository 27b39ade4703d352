/*
 * Refreshes planner content every 20 seconds until its coroutine is cancelled. A round is skipped
 * while a load is already running or a booking is being created.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi

suspend fun nativeTirePlannerPoll(
    busy: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    gate: Mutex,
    api: MobileApi,
    bearer: String,
    branch: Long,
    onlineOnly: Boolean,
    date: MutableState<String>,
    filter: MutableLongState,
    data: MutableState<JsonObject?>,
    message: MutableState<String>,
    form: MutableState<JsonObject?>,
) {
    while (true) {
        // Waiting comes first, so the first refresh happens 20 s after start. Cancellation takes
        // effect at this delay.
        delay(20000L)
        if (!busy.value) {
            if (!creating.value) {
                nativeTirePlannerContentLoad(
                    gate, api, bearer, branch, onlineOnly, busy, date, filter, data, message, form
                )
            }
        }
    }
}
