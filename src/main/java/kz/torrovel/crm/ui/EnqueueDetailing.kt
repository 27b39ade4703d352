package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Takes entity, label and fields first but passes them last to enqueue; every state argument
 * passes through unchanged and in the same order.
 */
suspend fun enqueueDetailing(
    entity: String,
    label: String,
    fields: Map<String, String>,
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache>,
    branch: Long,
    owner: MutableState<String?>,
    message: MutableState<String?>,
    journalSnapshot: MutableState<NativeJournalSnapshot>,
    context: Context,
    api: MobileApi,
    bearer: String,
    draft: MutableState<DetailingDraft>,
    data: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>
) = enqueue(busy, cache, branch, owner, message, journalSnapshot, context, api, bearer, draft, data, draftReady, entity, label, fields)
