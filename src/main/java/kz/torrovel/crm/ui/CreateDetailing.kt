/*
 * Submits a new detailing order through enqueue and, only when enqueue reports success, resets the
 * draft, saves the empty draft to the cache and switches to the orders tab. The key and label are
 * read from the draft before it is reset, so this order of steps matters.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun createDetailing(
  fields: Map<String, String>,
  draft: MutableState<DetailingDraft>,
  busy: MutableState<Boolean>,
  cache: MutableState<NativeCache?>,
  branch: Long,
  owner: MutableState<String>,
  message: MutableState<String?>,
  journalSnapshot: MutableState<NativeJournalSnapshot>,
  context: Context,
  api: MobileApi,
  bearer: String,
  data: MutableState<JsonObject?>,
  draftReady: MutableState<Boolean>,
  tab: MutableState<String>,
) {
  // For example, a draft with id 7 and plate A123 gives the key detailing:create:7.
  val ok =
    enqueue(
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
      "detailing:create:${draft.value.id}",
      "Заказ детейлинга · ${draft.value.plate}",
      fields,
    )
  // On failure, the draft, cache and tab stay as they were.
  if (ok) {
    draft.value = DetailingDraft()
    // Stores the new empty draft under "detailing-draft" on the IO dispatcher, and skips this when
    // no cache is loaded.
    cache.value?.let { withContext(Dispatchers.IO) { it.put("detailing-draft", draft.value) } }
    tab.value = "orders"
  }
}
