package kz.torrovel.crm.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeOutboxSync
import kz.torrovel.crm.data.WebOutbox

// The client's name and phone form (ClientDetailPanel) saves through saveClientChanges: the change is
// queued as update_contact (saveContactUpdateOperation), shown on the phone at once, sent, and its
// outcome (accepted, rejected, or still waiting) becomes the message.

/** Saves the name and phone on the phone and sends them; returns what became of the change. */
internal suspend fun NativeCache.saveLocalClient(
    detail: JsonObject, owner: String, branch: Long, fullName: String, phone: String, selected: String, query: String, filter: String, sort: String,
): String {
    val selectedState = mutableStateOf(selected)
    val dashboard = mutableStateOf(cacheGetJson(clientScreenKey(selected, query, filter, sort)))
    val status = mutableStateOf<String?>(null)
    val queryState = mutableStateOf(query)
    val filterState = mutableStateOf(filter)
    val sortState = mutableStateOf(sort)
    saveClientChanges(detail, this, owner, branch, fullName, phone, selectedState, dashboard, queryState, filterState, sortState,
        mutableStateOf(true), status, context, mutableIntStateOf(0), mutableStateOf(true))
    // A rejected change was rolled back in dashboard: the phone's copy follows it.
    dashboard.value?.let { refreshClientLists(this, it, selectedState, queryState, filterState, sortState) }
    return status.value.orEmpty()
}

/** The client screen saved on the phone for this view (the cache is the owner's and branch's), as the last save left it. */
internal suspend fun NativeCache.localDataJson(owner: String, branch: Long, query: String, filter: String, sort: String): JsonObject? =
    cacheGetJson("client-local:$query:$filter:$sort")

/** NativeClients' key for a screen saved on the phone. */
private fun clientScreenKey(selected: String, query: String, filter: String, sort: String) = "client-screen:$selected:$query:$filter:$sort"

internal suspend fun submitOperation(cache: NativeCache, owner: String, branch: Long, fullName: String, phone: String, selected: MutableState<String>) =
    saveContactUpdateOperation(cache, owner, branch, fullName, phone, selected)

/** Puts the edited client screen in the phone's copies: the detail's own and the one localDataJson reads. */
internal suspend fun refreshClientLists(
    cache: NativeCache, detail: JsonObject, selected: MutableState<String>, query: MutableState<String>, filter: MutableState<String>, sort: MutableState<String>,
) {
    cache.cachePutJson(clientScreenKey(selected.value, query.value, filter.value, sort.value), detail)
    cache.cachePutJson("client-local:${query.value}:${filter.value}:${sort.value}", detail)
}

/** Sends what waits in the outbox now, rather than when WorkManager gets to it. */
internal suspend fun Context.notifyCrm() {
    runCatching { NativeOutboxSync.flush(this) }
}

internal fun NativeCache.operationStatus(owner: String, branch: Long, id: String): String = state(owner, branch, id)

internal fun rejectionMessage(context: Context, owner: String, branch: Long, id: String): String = WebOutbox(context).use { it.error(owner, branch, id) }

/** Shows the message as a toast, from whatever thread the save ends on. */
internal fun Context.crmToast(message: String) {
    if (message.isNotBlank()) Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
}
