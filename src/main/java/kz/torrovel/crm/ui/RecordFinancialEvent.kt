/*
 * Builds the request that records a new payment or correction from the form fields. It hands that
 * request, together with the screen's shared busy, pending, error, cache and report-range holders,
 * to nativeFinancialReportsSave, the same call the reversal path uses.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Form values are read once, when the function is called, into a map with action "record". Edits
 * made after the call are not sent, and the amount goes as the raw typed string.
 */
internal suspend fun recordFinancialEvent(
    kind: MutableState<String>,
    amount: MutableState<String>,
    method: MutableState<String>,
    whenAt: MutableState<String>,
    comment: MutableState<String>,
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    branch: Long,
    screen: String,
    owner: MutableState<String>,
    company: MutableState<String>,
    pending: MutableState<Boolean>,
    error: MutableState<String>,
    reverseEvent: MutableState<JsonObject?>,
    context: Context,
    api: MobileApi,
    bearer: String,
    period: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    result: MutableState<JsonObject?>,
) = nativeFinancialReportsSave(
    busy,
    cache,
    branch,
    screen,
    owner,
    company,
    pending,
    error,
    reverseEvent,
    context,
    api,
    bearer,
    period,
    from,
    to,
    result,
    mapOf(
        "action" to "record",
        "kind" to kind.value,
        "amount" to amount.value,
        "method" to method.value,
        "occurred_at" to whenAt.value,
        "comment" to comment.value
    )
)
