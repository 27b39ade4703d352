/*
 * Wraps everything an accruals load needs in an object that can be used wherever a no-argument
 * Unit function is expected, so the load starts only when that object is invoked.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

/**
 * The constructor captures the scope and state holders as private vals, so every invocation reuses
 * these same instances.
 */
internal class NativeTireAccrualsLambda5(
    private val summary: JsonObject, private val scope: CoroutineScope,
    private val employee: MutableState<String>, private val api: MobileApi,
    private val bearer: String, private val branch: Long,
    private val busy: MutableState<Boolean>, private val data: MutableState<JsonObject?>,
    private val filter: MutableLongState, private val from: MutableState<String>,
    private val to: MutableState<String>, private val lines: MutableState<List<JsonObject>?>,
    private val message: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Each call passes the captured values unchanged to runAccrualsLoad.
        runAccrualsLoad(summary, scope, employee, api, bearer, branch, busy, data, filter, from, to, lines, message)
    }
}
