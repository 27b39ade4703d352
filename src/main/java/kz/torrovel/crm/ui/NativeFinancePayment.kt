/*
 * Submits a payment by building a request map from the current amount, method and comment field
 * values. It passes that map, with the other arguments unchanged, to nativeFinanceSave under the
 * payment action.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

suspend fun nativeFinancePayment(
    amount: MutableState<String>,
    method: MutableState<String>,
    comment: MutableState<String>,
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
    // Field values are read once here, so later edits do not reach this request. The values are
    // not trimmed or validated at this step.
    val map = mapOf("action" to "payment", "amount" to amount.value, "method" to method.value, "comment" to comment.value)
    nativeFinanceSave(
        onFinished,
        busy,
        financeCache,
        branch,
        queueId,
        owner,
        paymentPending,
        error,
        context,
        api,
        bearer,
        data,
        map
    )
}
