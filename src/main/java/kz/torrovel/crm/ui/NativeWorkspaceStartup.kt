package kz.torrovel.crm.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
 * Replays queued offline work first, then runs a normal, non-silent reload. The order matters: the
 * reload starts only after replayPending returns, so it fetches data that already includes the
 * replayed work.
 */
private suspend fun nativeWorkspaceStartup(
    context: Context,
    journalTick: androidx.compose.runtime.MutableIntState,
    reloadMutex: Mutex,
    demo: Boolean,
    activeBranch: ApiBranch?,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    api: MobileApi,
    bearerToken: String,
    activeBranchId: androidx.compose.runtime.MutableLongState,
    mobileConfig: androidx.compose.runtime.MutableState<MobileConfigResponse?>,
    branches: androidx.compose.runtime.MutableState<List<ApiBranch>>,
    localCache: NativeCache,
    requestForm: androidx.compose.runtime.MutableState<RequestFormResponse?>,
    adminData: androidx.compose.runtime.MutableState<AdminDataResponse?>,
    bayItems: androidx.compose.runtime.MutableState<List<WorkspaceItem>>,
    orderItems: androidx.compose.runtime.MutableState<List<WorkspaceItem>>,
    dashboardStats: androidx.compose.runtime.MutableState<DashboardStats?>,
    isOffline: androidx.compose.runtime.MutableState<Boolean>,
    notificationsState: androidx.compose.runtime.MutableState<WashNotificationsResponse?>,
) {
    // replayPending runs on Dispatchers.IO and is awaited here, so the reload below never overlaps
    // it.
    withContext(Dispatchers.IO) { kz.torrovel.crm.data.WorkOfflineNativeBridge.replayPending(context) }
    // Bumped after the replay so that anything reading journalTick sees a new value once pending
    // work has been processed.
    journalTick.intValue += 1
    // silent is left at its default value
    nativeWorkspaceReload(
        reloadMutex = reloadMutex,
        demo = demo,
        activeBranch = activeBranch,
        isLoading = isLoading,
        api = api,
        bearerToken = bearerToken,
        activeBranchId = activeBranchId,
        mobileConfig = mobileConfig,
        branches = branches,
        localCache = localCache,
        requestForm = requestForm,
        adminData = adminData,
        bayItems = bayItems,
        orderItems = orderItems,
        dashboardStats = dashboardStats,
        isOffline = isOffline,
        context = context,
        notificationsState = notificationsState,
    )
}
