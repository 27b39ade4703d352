/*
 * Runs an endless reload cycle for the summary, calling load with all the shared state every 15
 * seconds, and ends when its coroutine is cancelled.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Reloads the summary every 15 seconds unless a load is already running.
 */
suspend fun nativeTireHomePoller(
    busy: MutableState<Boolean>,
    api: MobileApi,
    bearer: String,
    branchId: Long,
    data: MutableState<JsonObject?>,
    fresh: MutableState<Boolean>,
    cache: NativeCache,
    message: MutableState<String>
) {
    // The first wait comes before any load, so this function issues no request at start.
    delay(15000L)
    while (true) {
        // A tick that finds busy set is skipped, not queued.
        if (!busy.value) load(api, bearer, branchId, busy, data, fresh, cache, message)
        delay(15000L)
    }
}
