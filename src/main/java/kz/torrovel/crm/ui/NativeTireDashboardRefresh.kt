/*
 * Bundles the dashboard's load inputs and state holders into a no-argument function object. UI
 * code can then pass a refresh action around without repeating thirteen arguments. Invoking it
 * hands every captured value to refreshTireDashboard.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

class NativeTireDashboardRefresh(
    private val scope: CoroutineScope,
    private val gate: Mutex,
    private val api: MobileApi,
    private val bearer: String,
    private val point: Long,
    private val from: String,
    private val to: String,
    private val busy: MutableState<Boolean>,
    private val filter: MutableLongState,
    private val data: MutableState<JsonObject?>,
    private val stale: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val cache: NativeCache,
) : () -> Unit {
    /**
     * Unlike the suspending entry points, this call is not suspending and receives the scope
     * instead. The state holders are shared references, while bearer, point and the date range
     * stay fixed per instance.
     */
    override fun invoke(): Unit = refreshTireDashboard(
        scope,
        gate,
        api,
        bearer,
        point,
        from,
        to,
        busy,
        filter,
        data,
        stale,
        error,
        cache,
    )
}
