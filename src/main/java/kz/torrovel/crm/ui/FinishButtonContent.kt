/*
 * Renders the button that completes a wash for one workspace item and records how it was paid. A
 * click sets the saving flag and launches a coroutine that picks the payment method. In demo mode
 * it marks the matching demo order completed and saves the list; otherwise it passes the shared
 * state to completeWash. The finish panel closes only when that step reports success, and the
 * saving flag is then cleared.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.DemoOrder
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.WorkspaceItem

@Composable
internal fun FinishButtonContent(
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    item: WorkspaceItem,
    remainingMinor: Long,
    method: MutableState<String>,
    demo: Boolean,
    cache: NativeCache,
    demoOrders: MutableState<List<DemoOrder>>,
    journalSnapshot: MutableState<NativeJournalSnapshot>,
    owner: String,
    branchId: MutableLongState,
    context: Context,
    reloadMutex: Mutex,
    branch: ApiBranch?,
    api: MobileApi,
    bearer: String,
    bays: MutableState<List<WorkspaceItem>>,
    orders: MutableState<List<WorkspaceItem>>,
    parts: SnapshotStateMap<String, String>,
    splitValid: Boolean,
    journalTick: MutableIntState,
    offline: MutableState<Boolean>,
    message: MutableState<String>,
    finishBay: MutableState<WorkspaceItem?>
) {
    // The click lambda is rebuilt only when a listed key changes. The state holders are read
    // through .value at click time, so each click sees their current contents.
    val onClick: () -> Unit = remember(saving, scope, item, remainingMinor, method, demo, cache, demoOrders, journalSnapshot, owner, branchId, context, reloadMutex, branch, api, bearer, bays, orders, parts) {
        {
            // The flag is set before the coroutine starts, so the button disables at once and a
            // second tap cannot start another completion.
            saving.value = true
            scope.launch {
                // Company-billed or fully paid washes are recorded as "paid"
                val paymentMethod = if (item.companyId > 0 || remainingMinor <= 0L) "paid" else method.value
                // When queueId is null, no order matches, yet the unchanged list is still saved
                // and the result counts as success.
                val completedLocally = if (demo) {
                    val current = demoOrders.value
                    val updated = current.map { order ->
                        if (item.queueId != null && order.id == item.queueId) {
                            order.copy(status = "completed", method = paymentMethod)
                        } else {
                            order
                        }
                    }
                    saveDemo(cache, demoOrders, updated)
                    true
                } else {
                    // The Boolean returned here decides whether the finish panel closes.
                    completeWash(
                        context,
                        journalSnapshot,
                        cache,
                        owner,
                        branchId,
                        journalTick,
                        reloadMutex,
                        demo,
                        branch,
                        api,
                        bearer,
                        bays,
                        orders,
                        offline,
                        message,
                        item,
                        paymentMethod,
                        parts
                    )
                }
                // On failure finishBay keeps its item, so the panel stays open for another
                // attempt.
                if (completedLocally) finishBay.value = null
                saving.value = false
            }
        }
    }
    Button(
        onClick = onClick,
        enabled = !saving.value && splitValid
    ) {
        // Saving takes priority, then company billing, then whether anything remains to pay.
        Text(
            when {
                saving.value -> "Сохраняем…"
                item.companyId > 0 -> "Завершить · на счёт компании"
                remainingMinor <= 0 -> "Завершить мойку"
                else -> "Принять оплату и завершить"
            }
        )
    }
}
