/*
 * Starts washing a queued item. In demo mode it rewrites the matching demo order and saves it
 * locally. Otherwise it passes enqueue a "start_wash" entry keyed "queue:$key", labelled with the
 * plate, carrying the given fields. The boolean this produces decides whether startOrder is
 * cleared, and saving is reset after either path.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import kz.torrovel.crm.data.AdminOption
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.DemoOrder
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.WorkspaceItem

internal suspend fun startWashAction(demo: Boolean, item: WorkspaceItem, key: String, fields: List<Pair<String, String>>, demoOrders: MutableState<List<DemoOrder>>, chosenWorker: AdminOption, bay: MutableLongState, cache: NativeCache, scope: CoroutineScope, pending: MutableList<NativeJournal>, editingId: MutableState<String?>, message: MutableState<String>, owner: String, branchId: MutableLongState, journalTick: MutableIntState, context: Context, reloadMutex: Mutex, branch: ApiBranch?, api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>, startOrder: MutableState<WorkspaceItem?>, saving: MutableState<Boolean>) {
        // The demo branch always counts as done. The live branch takes its success flag from
        // enqueue.
        val done = if (demo) {
            // Each order whose id matches gets status "washing", the current bay number and the
            // chosen worker's name. All other orders pass through unchanged.
            saveDemo(cache, demoOrders, demoOrders.value.map { if (it.id == item.id) it.copy(status = "washing", bay = bay.longValue, worker = chosenWorker.name) else it })
            true
        } else enqueue(scope, pending, editingId, message, cache, owner, branchId, journalTick, context, reloadMutex, demo, branch, api, bearer, bays, orders, offline, "start_wash", "Заезд · ${item.plate}", "queue:$key", fields)
        // startOrder is cleared only on success, so after a failed enqueue the item stays
        // selected.
        if (done) {
            startOrder.value = null
        }
        // saving is reset whether or not the start succeeded.
        saving.value = false
}
