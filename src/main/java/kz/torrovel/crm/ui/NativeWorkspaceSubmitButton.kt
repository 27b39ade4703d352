/*
 * Renders the confirm button of a workspace payment form and runs the matching save when it is
 * tapped. A click raises the shared saving flag and then, inside a coroutine, picks one of three
 * paths: opening the complex payment journal, confirming a final payment, or recording a
 * prepayment through a generic finance action with the typed amount, method and comment. When a
 * non-journal save reports success, the selected prepayment bay is cleared. The flag is then
 * lowered. The same saving, journal and final-payment inputs decide the button's enabled state and
 * its caption.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.material3.TextButton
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
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.WorkspaceItem

@Composable
internal fun NativeWorkspaceSubmitButton(
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    openJournal: Boolean,
    journalSnapshot: MutableState<NativeJournalSnapshot>,
    cache: NativeCache,
    owner: String,
    branchId: MutableLongState,
    page: MutableState<Page>,
    context: Context,
    reloadMutex: Mutex,
    demo: Boolean,
    branch: ApiBranch?,
    api: MobileApi,
    bearer: String,
    bays: MutableState<List<WorkspaceItem>>,
    orders: MutableState<List<WorkspaceItem>>,
    item: WorkspaceItem,
    finalPayment: Boolean,
    pending: List<NativeJournal>,
    editingId: MutableState<String?>,
    method: MutableState<String>,
    parts: SnapshotStateMap<String, String>,
    amount: MutableState<String>,
    comment: MutableState<String>,
    splitValid: Boolean,
    financeQueue: MutableLongState,
    prepayBay: MutableState<WorkspaceItem?>,
    history: MutableState<List<Page>>,
    journalTick: MutableIntState,
    offline: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // The click handler is remembered against the listed inputs, so it is rebuilt only when one of
    // them changes. Values read through `.value` inside it are read at the time of the click.
    val nativeWorkspaceSetSaving: () -> Unit = remember(
        saving, scope, openJournal, journalSnapshot, cache, owner, branchId, page, context, reloadMutex, demo, branch, api,
        bearer, bays, orders, item, finalPayment, pending, editingId, method, parts, amount, comment,
    ) {
        {
            // Raising the flag before launching disables the button and switches its caption at
            // once. This stops a second tap from starting a parallel save while the coroutine is
            // still running.
            saving.value = true
            scope.launch {
                // The branch order sets the priority: the journal path wins even when
                // `finalPayment` is also true. Each branch yields a Boolean that the code below
                // treats as success.
                val finalSaved = if (openJournal) {
                    // The journal path receives neither the edit id nor the form fields. The
                    // complex-payment flow works from the item and the shared workspace state.
                    openComplexPayment(
                        context = context,
                        scope = scope,
                        journalSnapshot = journalSnapshot,
                        cache = cache,
                        owner = owner,
                        branchId = branchId,
                        financeQueue = financeQueue,
                        prepayBay = prepayBay,
                        page = page,
                        history = history,
                        journalTick = journalTick,
                        reloadMutex = reloadMutex,
                        demo = demo,
                        branch = branch,
                        api = api,
                        bearer = bearer,
                        bays = bays,
                        orders = orders,
                        offline = offline,
                        message = message,
                        item = item,
                    )
                } else if (finalPayment) {
                    // The method is passed as the value current when the coroutine runs. The split
                    // parts are passed as the live map, so the callee reads their entries itself.
                    parkingPayment(
                        financeQueue = financeQueue,
                        prepayBay = prepayBay,
                        page = page,
                        history = history,
                        message = message,
                        context = context,
                        scope = scope,
                        journalSnapshot = journalSnapshot,
                        cache = cache,
                        owner = owner,
                        branchId = branchId,
                        journalTick = journalTick,
                        reloadMutex = reloadMutex,
                        demo = demo,
                        branch = branch,
                        api = api,
                        bearer = bearer,
                        bays = bays,
                        orders = orders,
                        offline = offline,
                        pending = pending,
                        editingId = editingId,
                        item = item,
                        method = method.value,
                        parts = parts,
                    )
                } else {
                    // A prepayment is recorded as the "payment" action under the label
                    // "Предоплата". The three form strings go in `extra` exactly as they stand in
                    // state.
                    financeAction(
                        context = context,
                        scope = scope,
                        journalSnapshot = journalSnapshot,
                        cache = cache,
                        owner = owner,
                        branchId = branchId,
                        journalTick = journalTick,
                        reloadMutex = reloadMutex,
                        demo = demo,
                        branch = branch,
                        api = api,
                        bearer = bearer,
                        bays = bays,
                        orders = orders,
                        offline = offline,
                        message = message,
                        item = item,
                        action = "payment",
                        label = "Предоплата",
                        extra = mapOf(
                            "amount" to amount.value,
                            "method" to method.value,
                            "comment" to comment.value,
                        ),
                    )
                }
                // The bay selection is kept after the journal path, and after any save that
                // returned false.
                if (finalSaved && !openJournal) {
                    prepayBay.value = null
                }
                // The flag drops whatever the branch returned, so a save that reported false
                // re-enables the button for another try.
                saving.value = false
            }
            // Ending with Unit gives the handler a Unit result instead of the Job returned by
            // `launch`.
            Unit
        }
    }
    // Worked amounts: "1500,50" becomes "1500.50", whose sign is 1, so the button is enabled. "0"
    // gives sign 0, and "abc" gives null, which is treated as 0, so both keep it disabled. A
    // failed split check or a save in progress disables it in every mode.
    TextButton(
        onClick = nativeWorkspaceSetSaving,
        // A prepayment needs a positive amount unless it is paid with the complex method
        enabled = !saving.value && splitValid && (finalPayment || method.value == "complex" || (amount.value.replace(',', '.').toBigDecimalOrNull()?.signum() ?: 0) > 0),
    ) {
        // The caption follows the same precedence as the click handler: saving first, then
        // journal, then final payment, then prepayment.
        Text(
            if (saving.value) {
                "Сохраняем…"
            } else if (openJournal) {
                "Открыть сложную оплату"
            } else if (finalPayment) {
                "Подтвердить оплату"
            } else {
                "Сохранить предоплату"
            },
        )
    }
}
