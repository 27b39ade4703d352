/*
 * Saves a request draft through a suspend callback that returns whether the draft was accepted. In
 * demo mode it appends a DemoOrder built from the catalog and the draft. Otherwise it hands an
 * "add_queue" entry, together with the shared workspace state, to enqueue. On success it clears
 * the draft in memory and in the cache, then opens the bays page.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.DemoOrder
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.NativeRules
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WorkspaceItem

/**
 * Keeps every state holder that enqueue and saveDemo need, so one object can be passed wherever a
 * suspend (NativeDraft) -> Boolean save callback is expected.
 */
internal class NativeWorkspaceDraftSave(
    private val demo: Boolean,
    private val catalogState: MutableState<RequestFormResponse?>,
    private val demoOrdersState: MutableState<List<DemoOrder>>,
    private val cache: NativeCache,
    private val scope: CoroutineScope,
    private val pending: MutableList<NativeJournal>,
    private val editingIdState: MutableState<String?>,
    private val messageState: MutableState<String>,
    private val owner: String,
    private val branchIdState: MutableLongState,
    private val journalTickState: MutableIntState,
    private val context: Context,
    private val reloadMutex: Mutex,
    private val branch: ApiBranch?,
    private val api: MobileApi,
    private val bearer: String,
    private val baysState: MutableState<List<WorkspaceItem>>,
    private val ordersState: MutableState<List<WorkspaceItem>>,
    private val offlineState: MutableState<Boolean>,
    private val requestDraftState: MutableState<NativeDraft>,
    private val pageState: MutableState<Page>,
    private val historyState: MutableState<List<Page>>,
) : suspend (NativeDraft) -> Boolean {
    override suspend fun invoke(draft: NativeDraft): Boolean {
        // In demo mode the save is always treated as accepted, while live mode takes the Boolean
        // that enqueue returns.
        val queued = if (demo) {
            // The catalog must already be loaded, or this throws; the make and model lookups below
            // also throw if the draft's ids are missing from the catalog.
            val catalog = catalogState.value!!
            // The demo order uses the current millisecond time as its id and "Без номера" for a
            // blank plate, joins the service names with ", " and takes its amount from
            // NativeRules.total.
            saveDemo(
                cache,
                demoOrdersState,
                demoOrdersState.value + DemoOrder(
                    id = System.currentTimeMillis(),
                    plate = draft.plate.ifBlank { "Без номера" },
                    vehicle = "${catalog.makes.first { it.id == draft.make }.name} ${catalog.models.first { it.id == draft.model }.name}",
                    customer = draft.name,
                    services = NativeRules.selected(catalog, draft).joinToString { it.name },
                    amount = NativeRules.total(catalog, draft),
                ),
            )
            // The target is built from plate and kind, so "A1" with kind K gives "create:A1:K".
            // A blank plate leaves that segment empty, while the title falls back to the draft
            // name.
            true
        } else enqueue(
            scope = scope,
            pending = pending,
            editingId = editingIdState,
            message = messageState,
            cache = cache,
            owner = owner,
            branchId = branchIdState,
            journalTick = journalTickState,
            context = context,
            reloadMutex = reloadMutex,
            demo = demo,
            branch = branch,
            api = api,
            bearer = bearer,
            bays = baysState,
            orders = ordersState,
            offline = offlineState,
            type = "add_queue",
            title = "Заявка · ${draft.plate.ifBlank { draft.name }}",
            target = "create:${draft.plate}:${draft.kind}",
            fields = NativeRules.request(catalogState.value!!, draft),
        )
        // The reset happens only when the save succeeds, so a rejected save keeps the form's input
        // in state and in the cache.
        if (queued) {
            requestDraftState.value = NativeDraft()
            // Drop the stored request draft off the main thread.
            withContext(Dispatchers.IO) {
                cache.put(NativeDraft())
            }
            // Navigation comes last, after the cache write has finished, so the bays page opens
            // only once the stored draft is cleared.
            nativeWorkspaceGo(pageState, historyState, Page.BAYS)
        }
        return queued
    }
}
