package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.DashboardStats
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WashNotificationsResponse
import kz.torrovel.crm.data.WorkspaceItem

/**
 * Shows the heading and the reload button. All state is passed in so that nativeWorkspaceReload writes
 * straight into the caller's state holders.
 */
@Composable
internal fun NativeWorkspaceQueueItem(
    scope: CoroutineScope,
    reloadMutex: Mutex,
    demo: Boolean,
    branch: ApiBranch?,
    api: MobileApi,
    bearer: String,
    branchId: MutableLongState,
    config: MutableState<MobileConfigResponse?>,
    branches: MutableState<List<ApiBranch>>,
    cache: NativeCache,
    catalog: MutableState<RequestFormResponse?>,
    admin: MutableState<AdminDataResponse?>,
    bays: MutableState<List<WorkspaceItem>>,
    orders: MutableState<List<WorkspaceItem>>,
    dashboard: MutableState<DashboardStats?>,
    context: Context,
    busy: MutableState<Boolean>,
    offline: MutableState<Boolean>,
    notices: MutableState<WashNotificationsResponse?>,
) {
    Heading("Посты и очередь")
    // Reload button, disabled while a reload is running
    TextButton(onClick = {
        scope.launch {
            // The enabled flag is read at composition, so a second tap can launch before the
            // button disables. The mutex inside nativeWorkspaceReload makes that tap wait, then
            // reload once more, never concurrently.
            // The arguments are positional in nativeWorkspaceReload's own order, which differs
            // from this signature.
            reloadLaunch(reloadMutex, demo, branch, busy, api, bearer, branchId, config, branches, cache, catalog, admin, bays, orders, dashboard, offline, context, notices)
        }
    }, enabled = !busy.value) { NativeWorkspaceRefreshButton(busy)(this) }
}
