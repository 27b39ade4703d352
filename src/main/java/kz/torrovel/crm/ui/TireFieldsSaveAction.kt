/*
 * Adapts saveTireFields to a one-argument callback. The constructor captures the coroutine scope,
 * API client, token, fixed ids and strings, and a set of Compose MutableState holders, and each
 * call supplies only the map of field values. The map is passed last. The MutableState fields are
 * references, so whatever saveTireFields writes to them reaches the same state the creator reads.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class TireFieldsSaveAction(
    private val scope: CoroutineScope,
    private val id: Long,
    private val onDone: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val results: MutableState<List<JsonObject>>,
    private val version: Long,
    private val pending: MutableState<Int>,
    private val count: MutableState<Int>,
    private val total: MutableState<Int>,
    private val context: Context,
    private val token: String,
    private val api: MobileApi,
    private val plate: String,
    private val query: String,
    private val showSheet: MutableState<Boolean>,
    private val selected: MutableState<Long>,
    private val expanded: MutableState<Boolean>,
    private val done: MutableState<Boolean>,
) : kotlin.jvm.functions.Function1<Map<String, String>, Unit> {
  override fun invoke(values: Map<String, String>) {
    // version, token, plate and query are fixed at construction, so every save made through one
    // instance uses the same values.
    saveTireFields(scope, id, onDone, loading, error, results, version, pending, count, total, context, token, api, plate, query, showSheet, selected, expanded, done, values)
  }
}
