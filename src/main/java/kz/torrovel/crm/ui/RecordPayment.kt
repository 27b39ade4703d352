/*
 * Records a payment against a detailing order by building an action map and queuing it through
 * enqueue, and returns enqueue's Boolean result.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * The amount and method are passed on as strings without checks. For example, order 42 gives the
 * key detailing:payment:42, the label "Оплата детейлинга №42" and order_id 42 in the map.
 */
internal suspend fun recordPayment(
  orderId: String,
  amount: String,
  method: String,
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
  "detailing:payment:$orderId",
  "Оплата детейлинга №$orderId",
  mapOf("action" to "record_payment", "order_id" to orderId, "amount" to amount, "method" to method),
)
