/*
 * Completes an order by sending a complete payload through nativeFinanceSave, the same save path
 * the cancel action uses, so the two actions differ only in their payloads.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

internal suspend fun completeOrderAction(
    order: JsonObject,
    company: MutableState<String>,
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
    // company_id is the current company selection and may be empty; version is read from the
    // passed order through text.
    val payload = mapOf("action" to "complete", "company_id" to company.value, "version" to text(order, "version"))
    nativeFinanceSave(onFinished, busy, financeCache, branch, queueId, owner, paymentPending, error, context, api, bearer, data, payload)
}
