/*
 * Cancels an order by building a cancel payload and handing it, with all of the screen's state
 * holders, to nativeFinanceSave, which does the save itself.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

internal suspend fun cancelOrderAction(
    reason: MutableState<String>,
    onFinished: () -> Unit,
    busy: MutableState<Boolean>,
    financeCache: MutableState<NativeCache?>,
    branch: Long,
    queueId: Long,
    owner: MutableState<String>,
    paymentPending: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    api: MobileApi,
    bearer: String,
    data: MutableState<JsonObject?>
) {
    // The reason text is read once here, so any edit made after this call starts is not sent.
    val payload = mapOf("action" to "cancel", "reason" to reason.value)
    nativeFinanceSave(onFinished, busy, financeCache, branch, queueId, owner, paymentPending, error, context, api, bearer, data, payload)
}
