/*
 * Queues a change to the detailing settings through the shared save, send and reload path, under
 * one fixed entity key and journal label.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Returns the result of enqueue: false when the settings could not be saved on the phone or the
 * server rejected them.
 */
internal suspend fun enqueueDetailingSettings(
    fields: Map<String, String>,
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
) = enqueueDetailing("detailing:settings", "Настройки детейлинга", fields, busy, cache, branch, owner, message, journalSnapshot, context, api, bearer, draft, data, draftReady)
