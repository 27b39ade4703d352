package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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

// Full reload; the trailing optional argument of the reload is left at its default.
internal suspend fun reloadLaunch(
  reloadMutex: Mutex,
  demo: Boolean,
  branch: ApiBranch?,
  busy: MutableState<Boolean>,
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
  offline: MutableState<Boolean>,
  context: Context,
  notices: MutableState<WashNotificationsResponse?>,
) = nativeWorkspaceReload(
  reloadMutex, demo, branch, busy, api, bearer, branchId, config, branches, cache, catalog, admin, bays, orders,
  dashboard, offline, context, notices,
)
