/*
 * Supplies a lazy list body as a function of LazyListScope. The constructor captures the source
 * list, a two-argument item renderer, tire JSON data, search and selection state holders and the
 * API client. invoke hands all of them, followed by the scope it receives, to tireFormListContent.
 * The scope itself is never stored, so each invocation works with the scope it is given.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class TireFormListContent(
    private val list: List<Any?>,
    private val content: (Any?, Any?) -> Unit,
    private val state: MutableState<Any?>,
    private val items: List<JsonObject>,
    private val json: JsonObject,
    private val scope: CoroutineScope,
    private val expanded: MutableState<Boolean>,
    private val tireId: Long,
    private val selectedId: MutableState<Long>,
    private val context: Context,
    private val query: String,
    private val plate: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val results: MutableState<List<JsonObject>>,
    private val showSheet: MutableState<Boolean>,
    private val api: MobileApi,
    private val token: String,
    private val version: Long,
    private val pending: MutableState<Int>,
    private val count: MutableState<Int>,
    private val total: MutableState<Int>,
) : kotlin.jvm.functions.Function1<LazyListScope, Unit> {
  override fun invoke(listScope: LazyListScope) {
    // State holders pass by reference, so any write tireFormListContent makes to selectedId,
    // expanded or the counters reaches their owner. Plain values such as tireId, query and version
    // stay as they were at construction.
    tireFormListContent(list, content, state, items, json, scope, expanded, tireId, selectedId, context, query, plate, loading, error, results, showSheet, api, token, version, pending, count, total, listScope)
  }
}
