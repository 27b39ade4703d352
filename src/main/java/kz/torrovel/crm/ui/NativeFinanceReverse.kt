package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

/**
 * Asks nativeFinanceSave to reverse one finance event by its id, with the typed reason.
 */
internal suspend fun submitReverse(
    event: JsonObject,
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
    data: MutableState<JsonObject?>,
    reverseEvent: MutableState<JsonObject?>
) {
    nativeFinanceSave(
        onFinished, busy, financeCache, branch, queueId, owner, paymentPending, error, context, api, bearer,
        data, mapOf("action" to "reverse", "event_id" to text(event, "id"), "reason" to reason.value)
    )
    // Runs only after nativeFinanceSave returns. If it throws, the selected event stays set.
    reverseEvent.value = null
}
