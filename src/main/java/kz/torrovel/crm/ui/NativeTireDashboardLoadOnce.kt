/*
 * Runs a single dashboard load by passing every argument unchanged to the shared loader, giving
 * callers one named entry point.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

suspend fun nativeTireDashboardLoadOnce(
    gate: Mutex,
    api: MobileApi,
    bearer: String,
    point: Long,
    from: String,
    to: String,
    busy: MutableState<Boolean>,
    filter: MutableLongState,
    data: MutableState<JsonObject?>,
    stale: MutableState<Boolean>,
    error: MutableState<String>,
    cache: NativeCache,
) {
    // Nothing is caught here, so any exception from the loader reaches the calling coroutine.
    loadTireDashboard(gate, api, bearer, point, from, to, busy, filter, data, stale, error, cache)
}
