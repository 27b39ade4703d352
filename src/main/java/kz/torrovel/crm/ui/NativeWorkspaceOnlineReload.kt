/*
 * Compares the current connection status with the one remembered from the previous call to spot a
 * switch to ONLINE. Each call then stores the current status for the next comparison. On a switch
 * outside demo mode, it first runs the online sync off the main thread. A true result from the
 * sync leads to a refresh and a journal tick bump. The workspace reload runs after every such
 * switch, whether or not the sync returned true.
 */
package kz.torrovel.crm.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.ConnectionStatus

/**
 * On the offline-to-online edge, runs the background sync steps on the IO
 * dispatcher and then reloads the workspace data.
 */
internal suspend fun nativeWorkspaceOnlineReload(
    demo: Boolean,
    connectionStatus: androidx.compose.runtime.MutableState<ConnectionStatus>,
    previousConnectionStatus: androidx.compose.runtime.MutableState<ConnectionStatus?>,
    context: android.content.Context,
    owner: String,
    journalTick: androidx.compose.runtime.MutableIntState,
    reloadMutex: kotlinx.coroutines.sync.Mutex,
    branch: kz.torrovel.crm.data.ApiBranch,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    api: kz.torrovel.crm.data.MobileApi,
    bearer: String,
    branchId: androidx.compose.runtime.MutableLongState,
    config: androidx.compose.runtime.MutableState<kz.torrovel.crm.data.MobileConfigResponse?>,
    branches: androidx.compose.runtime.MutableState<List<kz.torrovel.crm.data.ApiBranch>>,
    cache: kz.torrovel.crm.data.NativeCache,
    catalog: androidx.compose.runtime.MutableState<kz.torrovel.crm.data.RequestFormResponse?>,
    admin: androidx.compose.runtime.MutableState<kz.torrovel.crm.data.AdminDataResponse?>,
    bays: androidx.compose.runtime.MutableState<List<kz.torrovel.crm.data.WorkspaceItem>>,
    orders: androidx.compose.runtime.MutableState<List<kz.torrovel.crm.data.WorkspaceItem>>,
    dashboard: androidx.compose.runtime.MutableState<kz.torrovel.crm.data.DashboardStats?>,
    offline: androidx.compose.runtime.MutableState<Boolean>,
    notices: androidx.compose.runtime.MutableState<kz.torrovel.crm.data.WashNotificationsResponse?>,
) {
    // A null previous status counts as not online, so the first call that sees ONLINE also
    // triggers, while ONLINE followed by ONLINE does not.
    val wentOnline =
        connectionStatus.value == ConnectionStatus.ONLINE &&
            previousConnectionStatus.value != ConnectionStatus.ONLINE
    // Stored before the early return, so demo calls and non-transitions still update it; otherwise
    // every later ONLINE call would count as a new switch.
    previousConnectionStatus.value = connectionStatus.value
    if (!wentOnline || demo) return

    val synced = withContext(Dispatchers.IO) { nativeWorkspaceOnlineSync(context, owner) }
    if (synced) {
        withContext(Dispatchers.IO) { nativeWorkspaceOnlineRefresh(context) }
        // Bumped only after both the sync and the refresh have completed, back on the caller's
        // dispatcher.
        journalTick.intValue++
    }
    // Demo is always false at this point because of the early return above.
    nativeWorkspaceReload(
        reloadMutex,
        demo,
        branch,
        busy,
        api,
        bearer,
        branchId,
        config,
        branches,
        cache,
        catalog,
        admin,
        bays,
        orders,
        dashboard,
        offline,
        context,
        notices,
    )
}
