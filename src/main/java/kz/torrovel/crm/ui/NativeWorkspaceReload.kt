/*
 * Runs one full workspace refresh as a single suspend call: it pushes outbox entries on the IO
 * dispatcher, then increments journalTick, then calls nativeWorkspaceReload. The class holds no
 * logic of its own. It only binds the Compose state holders and collaborators, passing each one
 * unchanged to nativeWorkspaceReload so a caller does not have to repeat that long argument list.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.DashboardStats
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeOutboxSync
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WashNotificationsResponse
import kz.torrovel.crm.data.WorkspaceItem

// Flushes the offline outbox, bumps the journal tick and reloads the workspace.
internal class NativeWorkspaceReload(
    private val context: Context,
    private val journalTick: MutableIntState,
    private val reloadMutex: Mutex,
    private val demo: Boolean,
    private val branch: ApiBranch,
    private val busy: MutableState<Boolean>,
    private val api: MobileApi,
    private val bearer: String,
    private val branchId: MutableLongState,
    private val config: MutableState<MobileConfigResponse?>,
    private val branches: MutableState<List<ApiBranch>>,
    private val cache: NativeCache,
    private val catalog: MutableState<RequestFormResponse?>,
    private val admin: MutableState<AdminDataResponse?>,
    private val bays: MutableState<List<WorkspaceItem>>,
    private val orders: MutableState<List<WorkspaceItem>>,
    private val dashboard: MutableState<DashboardStats?>,
    private val offline: MutableState<Boolean>,
    private val notices: MutableState<WashNotificationsResponse?>,
) {
    /**
     * Must be called from a coroutine, and the three steps run strictly in sequence.
     */
    suspend fun run() {
        // withContext suspends until the flush returns, so the reload below never starts while
        // outbox entries are still being sent.
        withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
        // Writing the Compose int state makes composables that read journalTick recompose, and
        // this happens before the reload even starts.
        journalTick.intValue++
        nativeWorkspaceReload(reloadMutex, demo, branch, busy, api, bearer, branchId, config, branches, cache, catalog, admin, bays, orders, dashboard, offline, context, notices)
    }
}
