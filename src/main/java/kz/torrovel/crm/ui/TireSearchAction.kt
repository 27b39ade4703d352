/*
 * Zero-argument callback that runs searchTires with the query and plate captured at construction.
 * It also passes the API client, token, scope and the same family of state holders used by the
 * reload and save actions. Because query and plate are plain strings, searching other text needs a
 * new instance, while the MutableState fields stay shared with the creator.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class TireSearchAction(
    private val scope: CoroutineScope,
    private val query: String,
    private val context: Context,
    private val id: Long,
    private val api: MobileApi,
    private val token: String,
    private val version: Long,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val results: MutableState<List<JsonObject>>,
    private val plate: String,
    private val showSheet: MutableState<Boolean>,
    private val selected: MutableState<Long>,
    private val expanded: MutableState<Boolean>,
    private val pending: MutableState<Int>,
    private val count: MutableState<Int>,
    private val total: MutableState<Int>,
) : kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() {
    // Every argument comes from a field in constructor order, and none comes from the call.
    searchTires(scope, query, context, id, api, token, version, loading, error, results, plate, showSheet, selected, expanded, pending, count, total)
  }
}
