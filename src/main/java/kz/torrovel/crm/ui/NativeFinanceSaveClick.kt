/*
 * Packages the finance screen's save inputs as a function object. The constructor captures the
 * coroutine scope, four untyped state holders, and the same state and services that the order
 * actions take. Each invoke call forwards these to onNativeFinanceSave and returns its result.
 * Branch, queueId and bearer are fixed when the object is built, so a change to them needs a new
 * instance.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

// Click handler of the finance screen; passes all captured state on to the screen's handler.
class NativeFinanceSaveClick(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val onFinished: () -> Unit,
    val busy: MutableState<Boolean>,
    val financeCache: MutableState<NativeCache>,
    val branch: Long,
    val queueId: Long,
    val owner: MutableState<String>,
    val paymentPending: MutableState<Boolean>,
    val error: MutableState<String>,
    val context: Context,
    val api: MobileApi,
    val bearer: String,
    val data: MutableState<JsonObject>
) : () -> Any? {
    override fun invoke(): Any? = onNativeFinanceSave(
        scope, firstState, secondState, thirdState, fourthState, onFinished, busy, financeCache, branch, queueId,
        owner, paymentPending, error, context, api, bearer, data
    )
}
