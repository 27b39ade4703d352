/*
 * Turns a status change on one detailing order into an operation whose entity key and label both
 * carry the order id, then hands it to enqueue for saving, sending and reloading.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun enqueueDetailingStatusChange(
    orderId: String,
    status: String,
    actual: Map<String, String>,
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    branch: Long,
    owner: MutableState<String>,
    message: MutableState<String?>,
    journalSnapshot: MutableState<NativeJournalSnapshot>,
    context: Context,
    api: MobileApi,
    bearer: String,
    draft: MutableState<DetailingDraft>,
    data: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>
) = enqueue(
    busy, cache, branch, owner, message,
    journalSnapshot, context, api, bearer, draft, data, draftReady,
    "detailing:order:$orderId",
    "Детейлинг №$orderId · $status",
    buildMap {
        put("action", "change_status")
        put("order_id", orderId)
        put("status", status)
        // Each actual quantity becomes its own field with the key in brackets, so key 5 with value
        // 2 gives actual_qty[5] = 2.
        actual.forEach { (key, value) -> put("actual_qty[$key]", value) }
    }
)
