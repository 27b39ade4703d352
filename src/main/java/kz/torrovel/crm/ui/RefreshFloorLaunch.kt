/*
 * Suspending pass-through that hands every argument, in the same order, to
 * nativeWorkspaceRefreshFloor and returns its result. The mutex, demo flag, branch, API handle and
 * bearer, together with the branchId, bays, cache, orders and offline holders, are forwarded
 * unchanged.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.WorkspaceItem

internal suspend fun refreshFloorLaunch(
  reloadMutex: Mutex,
  demo: Boolean,
  branch: ApiBranch?,
  api: MobileApi,
  bearer: String,
  branchId: MutableLongState,
  bays: MutableState<List<WorkspaceItem>>,
  cache: NativeCache,
  orders: MutableState<List<WorkspaceItem>>,
  offline: MutableState<Boolean>,
) = nativeWorkspaceRefreshFloor(reloadMutex, demo, branch, api, bearer, branchId, bays, cache, orders, offline)
