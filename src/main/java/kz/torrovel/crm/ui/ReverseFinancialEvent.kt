/*
 * Builds the reversal request for a chosen event and passes it, with the shared screen state, to
 * nativeFinancialReportsSave, the same call used when recording events.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Sends action "reverse" with the event id and the reason text as "comment". The reason is read
 * when this is called, after the button has checked that it is not blank.
 */
internal suspend fun reverseFinancialEvent(
    id: String,
    reason: MutableState<String>,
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
        "action" to "reverse",
        "event_id" to id,
        "comment" to reason.value
    )
)
