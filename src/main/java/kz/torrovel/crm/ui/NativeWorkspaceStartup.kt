/*
 * Starts the workspace in one of two ways. Both end in nativeWorkspaceReload and share the Compose
 * state objects passed in. The private function first replays the offline outbox, then bumps a
 * journal counter, then reloads. The class stores its inputs as fields, and invoke() then runs in
 * order. In demo mode it only loads the demo catalogue. Otherwise it saves the active branch id to
 * preferences, copies the cached snapshot into the states and seeds the request draft. It then
 * reloads with propagateUnauthorized set to true. Because the snapshot is restored before the
 * reload, anything the reload writes into the same states lands after the cached values.
 */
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeRules

/**
 * Replays queued offline work first, then runs a normal, non-silent reload. The order matters: the
 * reload starts only after the outbox flush returns, so it fetches data that already includes the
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
    // The flush runs on Dispatchers.IO and is awaited here, so the reload below never overlaps
    // it.
    withContext(Dispatchers.IO) { kz.torrovel.crm.data.NativeOutboxSync.flush(context) }
    // The counter is bumped only after the flush has returned. Anything that reads this counter
    // sees a new value only once the replayed work is done.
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

/**
 * This class stores the startup inputs and state holders as fields, so a run is started by calling
 * the instance with no arguments. Its field names differ from the reload's parameter names.
 * catalogState feeds requestForm, busyState feeds isLoading, noticesState feeds
 * notificationsState, and cache feeds localCache.
 */
internal class NativeWorkspaceStartup(
  private val demo: Boolean,
  private val context: Context,
  private val session: LoginResponse?,
  private val branchIdState: MutableLongState,
  private val cache: NativeCache,
  private val catalogState: MutableState<RequestFormResponse?>,
  private val adminState: MutableState<AdminDataResponse?>,
  private val baysState: MutableState<List<WorkspaceItem>>,
  private val ordersState: MutableState<List<WorkspaceItem>>,
  private val dashboardState: MutableState<DashboardStats?>,
  private val configState: MutableState<MobileConfigResponse?>,
  private val requestDraftState: MutableState<NativeDraft>,
  private val reloadMutex: Mutex,
  private val branch: ApiBranch?,
  private val busyState: MutableState<Boolean>,
  private val api: MobileApi,
  private val bearer: String,
  private val branchesState: MutableState<List<ApiBranch>>,
  private val offlineState: MutableState<Boolean>,
  private val noticesState: MutableState<WashNotificationsResponse?>,
) {
  /**
   * The preference key is built from the nullable session. With organization id 4 and user id 9 it
   * is "branch_4_9". With no session it becomes "branch_null_null". The key stores the current
   * value of branchIdState.
   */
  suspend operator fun invoke() {
    // Demo mode skips the saved branch, the cache restore and the network reload: the demo's own
    // catalogue serves the request form and the floor.
    if (demo) { catalogState.value = kz.torrovel.crm.data.NativeDemo.catalog; return }
    // Remember the active branch per organization and user
    context.getSharedPreferences("fenix_active_branch", Context.MODE_PRIVATE)
      .edit()
      .putLong("branch_${session?.organization?.id}_${session?.user?.id}", branchIdState.longValue)
      .apply()
    // The snapshot is read off the caller's thread. The assignments below run back on the caller's
    // context once withContext returns.
    val snapshot = withContext(Dispatchers.IO) { savedSnapshot(cache) }
    // Every cached part goes into its state before the reload starts. The screen states therefore
    // hold the last saved data while the network call is pending.
    catalogState.value = snapshot.catalog
    adminState.value = snapshot.admin
    baysState.value = snapshot.bays
    ordersState.value = snapshot.orders
    dashboardState.value = snapshot.dashboard
    configState.value = snapshot.config
    // The saved draft is not assigned as it is. NativeRules.newRequestDefaults builds the value
    // from it, and the result goes into a non-nullable draft state.
    requestDraftState.value = NativeRules.newRequestDefaults(snapshot.draft)
    // Unlike the other two reload calls, this one sets propagateUnauthorized to true. activeBranch
    // is the branch fixed when this object was built, while activeBranchId is the live state.
    nativeWorkspaceReload(
      reloadMutex = reloadMutex,
      demo = demo,
      activeBranch = branch,
      isLoading = busyState,
      api = api,
      bearerToken = bearer,
      activeBranchId = branchIdState,
      mobileConfig = configState,
      branches = branchesState,
      localCache = cache,
      requestForm = catalogState,
      adminData = adminState,
      bayItems = baysState,
      orderItems = ordersState,
      dashboardStats = dashboardState,
      isOffline = offlineState,
      context = context,
      notificationsState = noticesState,
      propagateUnauthorized = true
    )
  }
}
