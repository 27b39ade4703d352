/*
 * Wraps nativeWorkspaceReload as a suspend callback, so a caller can start a workspace reload with
 * one object instead of eighteen arguments. Each call forwards the captured mutex, branch, API
 * client, bearer token, cache, context and state holders, and adds a final true flag. The
 * CoroutineScope passed in is not handed on.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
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
 * Here branch is non-null, unlike the nullable branch the draft save accepts, so this action can
 * only be built once a branch is known.
 */
internal class NativeWorkspaceReloadAction(
    private val reloadMutex: Mutex,
    private val demo: Boolean,
    private val branch: ApiBranch,
    private val busyState: MutableState<Boolean>,
    private val api: MobileApi,
    private val bearer: String,
    private val branchIdState: MutableLongState,
    private val configState: MutableState<MobileConfigResponse?>,
    private val branchesState: MutableState<List<ApiBranch>>,
    private val cache: NativeCache,
    private val catalogState: MutableState<RequestFormResponse?>,
    private val adminState: MutableState<AdminDataResponse?>,
    private val baysState: MutableState<List<WorkspaceItem>>,
    private val ordersState: MutableState<List<WorkspaceItem>>,
    private val dashboardState: MutableState<DashboardStats?>,
    private val offlineState: MutableState<Boolean>,
    private val context: Context,
    private val noticesState: MutableState<WashNotificationsResponse?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Arguments go in constructor order, followed by a literal true. Adding a parameter to
        // nativeWorkspaceReload therefore means adding it here in the matching position.
        nativeWorkspaceReload(
            reloadMutex,
            demo,
            branch,
            busyState,
            api,
            bearer,
            branchIdState,
            configState,
            branchesState,
            cache,
            catalogState,
            adminState,
            baysState,
            ordersState,
            dashboardState,
            offlineState,
            context,
            noticesState,
            true,
        )
    }
}
