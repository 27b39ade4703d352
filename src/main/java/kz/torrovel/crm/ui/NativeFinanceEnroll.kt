/*
 * Sends an enroll request by passing every argument unchanged to nativeFinanceSave with a
 * one-entry map whose action is enroll.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

suspend fun nativeFinanceEnroll(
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
    // No checks or state changes happen here, so any busy flag, error or cache handling comes from
    // nativeFinanceSave.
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
        mapOf("action" to "enroll")
    )
}
