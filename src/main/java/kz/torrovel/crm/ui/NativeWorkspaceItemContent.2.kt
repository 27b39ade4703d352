package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.WorkspaceItem

/**
 * Renders one row inside a Panel. Every argument except index and items is passed straight through
 * to PanelContent, in the same order.
 */
@Composable
internal fun LazyItemScope.NativeWorkspaceItemContent(
  index: Int,
  items: List<WorkspaceItem>,
  prepayBay: MutableState<WorkspaceItem?>,
  finishBay: MutableState<WorkspaceItem?>,
  scope: CoroutineScope,
  pending: List<NativeJournal>,
  editingId: MutableState<String?>,
  cache: NativeCache,
  owner: String,
  branchId: MutableLongState,
  context: Context,
  reloadMutex: Mutex,
  demo: Boolean,
  branch: ApiBranch?,
  api: MobileApi,
  bearer: String,
  bays: MutableState<List<WorkspaceItem>>,
  orders: MutableState<List<WorkspaceItem>>,
  message: MutableState<String>,
  journalTick: MutableIntState,
  offline: MutableState<Boolean>,
  selectedBay: MutableState<WorkspaceItem?>,
) {
  // index must lie within items, otherwise this throws IndexOutOfBoundsException.
  val item = items[index]
  Panel {
    BayPanelContent(
      item, prepayBay, finishBay, scope, pending, editingId, cache, owner, branchId, context, reloadMutex, demo, branch,
      api,bearer, bays, orders, message, journalTick, offline, selectedBay,
    )(this)
  }
}
