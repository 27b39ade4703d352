/*
 * Keeps the dashboard fresh by calling the shared loader every fifteen seconds while the calling
 * coroutine runs, skipping a round whenever a load is busy.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

suspend fun nativeTireDashboardPoll(
    busy: MutableState<Boolean>,
    gate: Mutex,
    api: MobileApi,
    bearer: String,
    point: Long,
    from: String,
    to: String,
    filter: MutableLongState,
    data: MutableState<JsonObject?>,
    stale: MutableState<Boolean>,
    error: MutableState<String>,
    cache: NativeCache,
) {
    // The loop never exits on its own; cancelling the coroutine ends it during the delay.
    while (true) {
        delay(15_000)
        // A skipped round is not retried early; the next try waits a full 15 seconds.
        if (!isTireDashboardBusy(busy)) {
            loadTireDashboard(gate, api, bearer, point, from, to, busy, filter, data, stale, error, cache)
        }
    }
}
