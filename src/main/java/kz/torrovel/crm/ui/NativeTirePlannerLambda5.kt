/*
 * Packages the planner's coroutine scope, lock, cache, API client and shared UI state into a
 * callback taking one nullable map. Each call hands every captured value plus that map to
 * nativeTirePlannerAction5. State holders are read at call time, while data, bearer, branch and
 * onlineOnly stay as captured.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

class NativeTirePlannerLambda5(
    private val scope: CoroutineScope,
    private val data: JsonObject,
    private val gate: Mutex,
    private val busy: MutableState<Boolean>,
    private val cache: NativeCache,
    private val bookingDraft: MutableState<TireBookingDraft>,
    private val api: MobileApi,
    private val bearer: String,
    private val message: MutableState<String>,
    private val branch: Long,
    private val onlineOnly: Boolean,
    private val date: MutableState<String>,
    private val filter: MutableLongState,
    private val form: MutableState<JsonObject>,
    private val creating: MutableState<Boolean>,
) : Function1<Map<*, *>?, Unit> {
    /**
     * The map argument goes last, after all captured values.
     */
    override fun invoke(`it`: Map<*, *>?): Unit = nativeTirePlannerAction5(
        scope, data, gate, busy, cache, bookingDraft, api, bearer, message, branch, onlineOnly, date, filter,
        form, creating, `it`
    )
}
