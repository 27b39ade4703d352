/*
 * Shows one wash bay's details and actions inside a column, packaged as an object that can be
 * passed wherever a ColumnScope content lambda is expected. The constructor holds every dependency
 * that the buttons need. Those dependencies are handed to action objects built inside remember, so
 * a recomposition with unchanged keys reuses the same click handler. The layout branches on
 * whether the bay status is "free". The extension and edit controls appear only when a session id
 * exists, and they are disabled while queued reports that session's key.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.WorkspaceItem

/**
 * Implementing the composable function type lets callers pass an instance directly as column
 * content instead of wrapping it in a lambda.
 */
internal class BayPanelContent(
    private val bay: WorkspaceItem,
    private val prepayBayState: MutableState<WorkspaceItem?>,
    private val finishBayState: MutableState<WorkspaceItem?>,
    private val scope: CoroutineScope,
    private val pending: List<NativeJournal>,
    private val editingIdState: MutableState<String?>,
    private val cache: NativeCache,
    private val owner: String,
    private val branchIdState: MutableLongState,
    private val context: Context,
    private val reloadMutex: Mutex,
    private val demo: Boolean,
    private val branch: ApiBranch?,
    private val api: MobileApi,
    private val bearer: String,
    private val baysState: MutableState<List<WorkspaceItem>>,
    private val ordersState: MutableState<List<WorkspaceItem>>,
    private val messageState: MutableState<String>,
    private val journalTickState: MutableIntState,
    private val offlineState: MutableState<Boolean>,
    private val selectedBayState: MutableState<WorkspaceItem?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(panel: ColumnScope) {
        Row(verticalAlignment = Alignment.Top) {
            Text(bay.name, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                if (bay.status == "free") "Свободен" else "Занят",
                color = if (bay.status == "free") Green else Color(0xFFFFBB72)
            )
        }
        if (bay.status == "free") {
            Text("Готов к заезду", color = Muted, modifier = Modifier.padding(vertical = 24.dp))
        } else {
            Text(bay.plate, fontSize = 23.sp, fontWeight = FontWeight.Black)
            Text("${bay.vehicle} · ${bay.customer}", color = Muted)
            Text(bay.services)
            Text("Заехал: ${washStartLabel(bay)}", fontWeight = FontWeight.Bold)
            WashElapsed(bay)
            WashRegulation(bay)
            Text(
                "Мойщик: ${bay.washer.ifBlank { "не указан" }}",
                color = Muted
            )
            Text(money(bay.amount), color = Green)
            // The note appears only while localDirty is set on the bay.
            if (bay.localDirty) Text("Изменения сохранены на телефоне", color = Muted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()) {
                // The prepay handler is remembered with the bay as its key, so it is rebuilt only
                // when a different bay value arrives.
                OutlinedButton(onClick = remember(bay) { NativeWorkspacePrepayBayAction(bay, prepayBayState) }, modifier = Modifier.weight(1f)) { Text("Предоплата") }
                Button(onClick = remember(bay) { FinishBayAction(bay, finishBayState) }, modifier = Modifier.weight(1f)) {
                    Text("Завершить")
                }
            }
            // A bay can be occupied yet have a null session id; in that case only the prepay and
            // finish buttons are shown.
            if (bay.sessionId != null) {
                Text("Продлить регламент", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()) {
                    // The buttons sit in one row with equal weight, so 15, 20 and 30 each take a
                    // third of the width.
                    listOf(15, 20, 30).forEach { minutes ->
                        OutlinedButton(
                            onClick = remember(scope, pending, editingIdState, cache, owner, branchIdState, context, reloadMutex, demo, branch, api, bearer, baysState, ordersState, bay, minutes) {
                                QueueAction(scope, bay, minutes, pending, editingIdState, messageState, cache, owner, branchIdState, journalTickState, context, reloadMutex, demo, branch, api, bearer, baysState, ordersState, offlineState)
                            },
                            enabled = !queued(pending, editingIdState, "session:${bay.sessionId}"),
                            modifier = Modifier.weight(1f)
                        ) { QueueLabel(minutes) }
                    }
                }
                // The edit button uses the same queued check as the extension buttons, so all of
                // them stay in step.
                TextButton(
                    onClick = remember(bay) { SelectBayAction(bay, selectedBayState) },
                    enabled = !queued(pending, editingIdState, "session:${bay.sessionId}")
                ) { Text("Изменить регламент") }
            }
        }
    }
}
