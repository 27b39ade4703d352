/*
 * Zero-argument callback that runs reloadTires with the captured coroutine scope, API client,
 * token, key and name. It also passes the state holders for loading, errors, results, selection,
 * the sheet, the pending, count and total counters, and the done flag. Unlike TireSearchAction, it
 * carries no query or plate string.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class TireReloadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val key: String,
    private val context: Context,
    private val id: Long,
    private val api: MobileApi,
    private val name: String,
    private val version: Long,
    private val expanded: MutableState<Boolean>,
    private val selected: MutableState<Long>,
    private val count: MutableState<Int>,
    private val token: String,
    private val error: MutableState<String>,
    private val results: MutableState<List<JsonObject>>,
    private val showSheet: MutableState<Boolean>,
    private val pending: MutableState<Int>,
    private val total: MutableState<Int>,
    private val done: MutableState<Boolean>,
) : kotlin.jvm.functions.Function0<Unit> {
  override fun invoke() {
    // version is read from the field, so a reload uses the value current when this callback was
    // built. Arguments go out in constructor order.
    reloadTires(scope, loading, key, context, id, api, name, version, expanded, selected, count, token, error, results, showSheet, pending, total, done)
  }
}
