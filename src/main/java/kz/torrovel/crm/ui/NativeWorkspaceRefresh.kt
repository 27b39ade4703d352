/*
 * Runs a workspace reload by passing every argument unchanged to nativeWorkspaceReload, with
 * silent set to true. The startup path calls the same reload with silent left at its default. This
 * flag is the only difference between the two calls, so any change to how a silent reload behaves
 * belongs in nativeWorkspaceReload.
 */
package kz.torrovel.crm.ui

import android.content.Context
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
 * No outbox flush happens here and propagateUnauthorized keeps its default. This reload therefore
 * works only with what the server already has. Callers should pass the same reloadMutex and state
 * objects that the startup path uses, so that both paths read and write one shared set of
 * workspace state.
 */
private suspend fun nativeWorkspaceRefresh(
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
    context: Context,
    notificationsState: androidx.compose.runtime.MutableState<WashNotificationsResponse?>,
) = nativeWorkspaceReload(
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
    silent = true,
)
