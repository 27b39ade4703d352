/*
 * Turns the planner's scope, lock, API client, branch settings and shared state into a no-argument
 * callback that forwards them to nativeTirePlannerAction9.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi

class NativeTirePlannerLambda9(
    private val scope: CoroutineScope,
    private val gate: Mutex,
    private val api: MobileApi,
    private val bearer: String,
    private val branch: Long,
    private val onlineOnly: Boolean,
    private val busy: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
    private val filter: MutableLongState,
    private val date: MutableState<String>,
    private val data: MutableState<JsonObject>,
    private val form: MutableState<JsonObject>,
) : Function0<Unit> {
    /**
     * Mutable holders are passed as holders, so the action sees their values at call time, not at
     * construction.
     */
    override fun invoke(): Unit = nativeTirePlannerAction9(
        scope, gate, api, bearer, branch, onlineOnly, busy, creating, filter, date, data, form
    )
}
