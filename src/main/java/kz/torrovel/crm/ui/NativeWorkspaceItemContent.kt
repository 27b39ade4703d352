/*
 * Renders the body of a card for a workspace item awaiting payment: a plate and status header,
 * vehicle and customer, services, the formatted amount, and then action buttons. Each onClick
 * comes from an action factory such as NativeWorkspacePrepayBayAction or dialContact, and remember caches it keyed on
 * the values listed, so the handler is rebuilt only when those keys change. The contact buttons
 * use the normalized phone rather than item.phone. The queue button needs queueId and hands the
 * finance queue, page and history states to openFinanceQueue.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.torrovel.crm.data.WorkspaceItem
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournal

// Card body for a workspace item that is waiting for payment.
@Composable
internal fun ColumnScope.NativeWorkspaceItemContent(
    item: WorkspaceItem,
    pageState: MutableState<Page>,
    prepayBayState: MutableState<WorkspaceItem?>,
    context: Context,
    financeQueueState: MutableLongState,
    historyState: MutableState<List<Page>>,
) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // weight(1f) lets the plate fill the leftover width, so the status label stays pinned
            // to the row's end.
            Text(item.plate, Modifier.weight(1f), fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text("Ожидает оплату", color = Color(0xFFFFBB72))
        }
        Text(item.vehicle + " · " + item.customer, color = muted)
        Text(item.services)
        Text(money(item.amount), fontWeight = FontWeight.Bold)
        if (item.localDirty) Text("Завершение сохранено на телефоне", color = muted, fontSize = 12.sp)
        Button(onClick = remember(item) { NativeWorkspacePrepayBayAction(item, prepayBayState) }, modifier = Modifier.fillMaxWidth()) {
            Text("Оплата")
        }
        // A null result hides both contact buttons and shows the missing-phone note instead.
        val phone = CompletionWhatsApp.normalizePhone(item.phone)
        if (phone != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight(1f), so they split the row equally with the 8dp gap
                // between them.
                OutlinedButton(onClick = remember(item, context, phone) { sendReadyMessage(item, context, phone) }, modifier = Modifier.weight(1f)) { Text("WhatsApp") }
                OutlinedButton(onClick = remember(context, phone) { dialContact(context, phone) }, modifier = Modifier.weight(1f)) { Text("Позвонить") }
            }
        } else {
            Text("Телефон клиента не указан", color = muted, fontSize = 12.sp)
        }
        // Items without a queueId get no queue button at all.
        if (item.queueId != null) TextButton(onClick = remember(item, pageState) { openFinanceQueue(item, financeQueueState, pageState, historyState) }) { Text("В очередь") }
}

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
