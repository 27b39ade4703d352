/*
 * Queues a detailing-service change by passing the caller's entity key and fields to enqueue under
 * a fixed label, and returns enqueue's Boolean result.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Parameters are reordered for enqueue: the shared state and connection values go first, then
 * entity as the key, the label "Услуга детейлинга", then fields unchanged.
 */
internal suspend fun addService(
  entity: String,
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
  draftReady: MutableState<Boolean>,
) = enqueue(
  busy,
  cache,
  branch,
  owner,
  message,
  journalSnapshot,
  context,
  api,
  bearer,
  draft,
  data,
  draftReady,
  entity,
  "Услуга детейлинга",
  fields,
)
