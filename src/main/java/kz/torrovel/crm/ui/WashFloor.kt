/*
 * Turns a washer's taps on the bay board into operations stored on the phone, then pushes them to
 * the CRM and redraws the floor from the server's answer. Every write goes through saveWash or
 * cache.saveApiOperation, which stores the operation and bumps journalTick, then
 * sendAndRefreshFloor, which flushes the outbox and reloads bays and requests under reloadMutex.
 * NativeWashBays rebuilds its board whenever the journal snapshot, catalogue, bays, orders or demo
 * orders change. Each panel or dialog is opened by putting an item into its own nullable
 * MutableState and closed by setting it back to null. All shared state arrives as parameters, so
 * callers must pass the same instances across the whole page.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.AdminDataResponse
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.BayTiming
import kz.torrovel.crm.data.DashboardStats
import kz.torrovel.crm.data.DemoOrder
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeDemo
import kz.torrovel.crm.data.NativeJournal
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeTireRules
import kz.torrovel.crm.data.NativeWashBoard
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WashNotificationsResponse
import kz.torrovel.crm.data.WorkspaceItem

// The wash floor's shared pieces (the outbox enqueue, wash completion, bay actions, timers) and
// the BAYS page that joins the bay cards, the waiting queue and the start and finish panels.

/**
 * Saves one wash action on the phone (journal + outbox), refreshes the journal and, when online,
 * sends the outbox at once and reloads the bays and requests. False, with the reason in message,
 * when the phone could not save it. While saving, editingId holds target, so queued() disables
 * the buttons of that target.
 */
internal suspend fun enqueue(
    scope: CoroutineScope, pending: List<NativeJournal>, editingId: MutableState<String?>, message: MutableState<String>,
    cache: NativeCache, owner: String, branchId: MutableLongState, journalTick: MutableIntState, context: Context,
    reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?, api: MobileApi, bearer: String,
    bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>,
    type: String, title: String, target: String, fields: List<Pair<String, String>>,
): Boolean {
    // Marking target before the save lets queued() disable that target's buttons while the disk
    // write runs; the finally block clears the mark whether the save succeeds, returns false or
    // throws.
    editingId.value = target
    try {
        // Returning from inside try still runs the finally block, so a refused save never leaves
        // editingId stuck on target.
        if (!saveWash(message, cache, owner, branchId, journalTick, demo, branch, type, title, target, fields)) return false
    } finally {
        editingId.value = null
    }
    // The send is launched rather than awaited, so enqueue returns true as soon as the phone has
    // stored the action. When offline, the action simply stays in the outbox until a later flush.
    if (!offline.value) scope.launch { sendAndRefreshFloor(context, cache, branchId, journalTick, reloadMutex, api, bearer, bays, orders, offline) }
    return true
}

/** Saves one wash action in the journal and the outbox; false, with the reason in message, when the phone refused it. */
private suspend fun saveWash(
    message: MutableState<String>, cache: NativeCache, owner: String, branchId: MutableLongState, journalTick: MutableIntState,
    demo: Boolean, branch: ApiBranch?, type: String, title: String, target: String, fields: List<Pair<String, String>>,
): Boolean {
    // Demo mode and a missing branch refuse the save without touching message, so the caller gets
    // false with whatever text message already held.
    if (demo || branch == null) return false
    try {
        // The save runs on the IO dispatcher so the disk write stays off the main thread that
        // called it from a click. Any exception it throws becomes the user-visible message below.
        withContext(Dispatchers.IO) { cache.saveOperation(owner, branchId.longValue, type, title, target, fields) }
    } catch (e: Exception) {
        // When the exception carries no text, a fixed Russian fallback is shown, so message is
        // never blank after a failed save.
        message.value = e.message ?: "Не удалось сохранить операцию на телефоне"
        return false
    }
    // Bumping the counter is what tells observers of journalTick that the journal changed; without
    // it the new pending entry would not appear until some other change.
    journalTick.intValue++
    return true
}

/** Sends the outbox, then reloads the bays and requests; a lost connection marks the floor offline. */
internal suspend fun sendAndRefreshFloor(
    context: Context, cache: NativeCache, branchId: MutableLongState, journalTick: MutableIntState, reloadMutex: Mutex,
    api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>,
    offline: MutableState<Boolean>,
) {
    // The flush runs outside reloadMutex, so a slow upload does not block another reload, and the
    // server sees the queued actions before the bays are fetched.
    withContext(Dispatchers.IO) { nativeWorkspaceOutboxFlush(context) }
    // One bump after the flush lets the journal show what was sent, and another after the reload
    // shows the final state.
    journalTick.intValue++
    reloadMutex.withLock {
        try {
            // Bays load first and requests second. An IOException on the bays call skips the
            // requests call, so orders keeps its earlier list while offline turns true.
            baysCall(api, bearer, branchId).let { bays.value = it.items; cacheBays(cache, it) }
            requestsCall(api, bearer, branchId).let { orders.value = it.items; cacheRequests(cache, it) }
            // Reaching this point means both calls answered, so any earlier offline banner is
            // cleared.
            offline.value = false
        } catch (_: IOException) {
            // Only a lost connection sets offline. An HTTP error leaves offline unchanged, and any
            // other exception propagates to the caller.
            offline.value = true
        } catch (_: retrofit2.HttpException) {
            // A refused reload keeps the floor shown.
        }
    }
    // This runs even after an IOException, because both catch blocks swallow their exception.
    journalTick.intValue++
}

/** Finishes the wash in item's bay: a "complete" with the payment method (and the split parts, if any). */
internal suspend fun completeWash(
    context: Context, journalSnapshot: MutableState<NativeJournalSnapshot>, cache: NativeCache, owner: String,
    branchId: MutableLongState, journalTick: MutableIntState, reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?,
    api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>,
    offline: MutableState<Boolean>, message: MutableState<String>, item: WorkspaceItem, paymentMethod: String,
    parts: SnapshotStateMap<String, String>,
): Boolean {
    // Split parts keep only amounts that parse as positive whole numbers. For example,
    // {cash:"3000", card:"0", kaspi:"x"} yields [{method:"cash", amount:3000}], and an empty
    // result omits payment_split_json entirely.
    val fields = washRef(item) + listOfNotNull(
        "payment_method" to paymentMethod,
        parts.filterValues { (it.toLongOrNull() ?: 0) > 0 }.takeIf { it.isNotEmpty() }?.let { split ->
            "payment_split_json" to JsonArray().also { rows -> split.forEach { (method, amount) -> rows.add(JsonObject().apply { addProperty("method", method); addProperty("amount", amount.toLong()) }) } }.toString()
        },
    )
    // Sent before returning, so the finish panel closes on a board that already shows the bay free.
    if (!saveWash(message, cache, owner, branchId, journalTick, demo, branch, "complete", "Завершение · ${item.plate}", "session:${item.sessionId}", fields)) return false
    // Unlike enqueue, the send is awaited here. The caller's true therefore comes after the
    // reload, except when offline, where it comes right after the save.
    if (!offline.value) sendAndRefreshFloor(context, cache, branchId, journalTick, reloadMutex, api, bearer, bays, orders, offline)
    return true
}

/** The wash a bay action points at: the session when known, else the start still on the phone, else the queue. */
internal fun washRef(item: WorkspaceItem): List<Pair<String, String>> = when {
    // The priority runs server session, then the phone's own session ref, then the server queue,
    // then the local queue ref. An item with sessionId 12 and queueId 40 sends only session_id=12.
    item.sessionId != null -> listOf("session_id" to item.sessionId.toString())
    // A start still waiting in the outbox has no server id yet, so the wash is referenced by the
    // ref the phone gave it.
    item.localSessionRef != null -> listOf("session_ref" to item.localSessionRef)
    // With no ref of any kind the list is empty, and the action carries no wash reference.
    item.queueId != null -> listOf("queue_id" to item.queueId.toString())
    else -> listOfNotNull(item.localQueueRef?.let { "queue_ref" to it })
}

/** The "car is ready" WhatsApp offer after a payment is closed; none when the payment is deferred or the phone unusable. */
internal fun completionWhatsAppNotice(bay: WorkspaceItem, method: String): CompletionWhatsAppNotice? =
    if (method == "deferred") null else CompletionWhatsApp.create(bay.phone, bay.customer, bay.vehicle, bay.plate)

/** Keeps the demo's orders in memory and on the phone. */
internal fun saveDemo(cache: NativeCache, demoOrders: MutableState<List<DemoOrder>>, updated: List<DemoOrder>) {
    // Memory is updated before disk so the board redraws at once. The "demo-orders" key is the one
    // NativeWashBays reads back on first composition.
    demoOrders.value = updated
    // The cache write runs on the calling thread.
    cache.put("demo-orders", updated)
}

/** True while an action on key is being saved or waits in the outbox. */
internal fun queued(pending: List<NativeJournal>, editingId: MutableState<String?>, key: String): Boolean =
    editingId.value == key || pending.any { it.entity == key }

/**
 * Prefers the phone's own start time when it is positive; otherwise it parses the server's
 * startedAt, so a wash started offline shows the tap time.
 */
internal fun washStartLabel(bay: WorkspaceItem): String =
    BayTiming.clock(bay.localStartedAt.takeIf { it > 0L } ?: BayTiming.parseServerMillis(bay.startedAt))

/** Minutes in the bay, redrawn every 30 seconds. */
@Composable
internal fun WashElapsed(bay: WorkspaceItem) {
    // now is kept across recompositions, so elapsed minutes are computed against the ticker's
    // latest value rather than a fresh clock read on each redraw.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the ticker starts once when the text enters composition and is cancelled when
    // it leaves.
    LaunchedEffect(Unit) { washElapsedTicker(now) }
    // BayTiming.status derives elapsed minutes from the bay and now. Only now changes between
    // ticks, so a tick alone causes the redraw.
    Text("В боксе: ${BayTiming.duration(BayTiming.status(bay, now.longValue).elapsedMinutes)}", color = Muted)
}

/** The regulation time, then what is left of it or how far it is overrun, redrawn every 30 seconds. */
@Composable
internal fun WashRegulation(bay: WorkspaceItem) {
    // This is a separate clock from WashElapsed's, so each composable ticks on its own.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { washRegulationTicker(now) }
    val timing = BayTiming.status(bay, now.longValue)
    // Without a known expected end nothing is drawn, so bays with no regulation show no line.
    if (timing.expectedEndMillis <= 0L) return
    // A positive overtime switches both the wording and the colour to red. Zero or less shows the
    // remaining time in Muted, so at exactly the end the line still says time is left.
    Text("Регламент до ${BayTiming.clock(timing.expectedEndMillis)}: " +
        if (timing.overtimeMinutes > 0) "превышен на ${BayTiming.duration(timing.overtimeMinutes)}" else "осталось ${BayTiming.duration(timing.remainingMinutes)}",
        color = if (timing.overtimeMinutes > 0) androidx.compose.ui.graphics.Color(0xFFFF6B6B) else Muted)
}

/**
 * Implements () -> Unit as a class so a bay card can take an onClick object. Invoking it sets
 * finishBay, which makes NativeWashBays draw FinishPanel for this bay.
 */
internal class FinishBayAction(private val bay: WorkspaceItem, private val finishBay: MutableState<WorkspaceItem?>) : () -> Unit {
    override fun invoke() { finishBay.value = bay }
}

/**
 * Setting selectedBay makes NativeWashBays show NativeWashCard for this bay, until the card's
 * close callback clears it.
 */
internal class SelectBayAction(private val bay: WorkspaceItem, private val selectedBay: MutableState<WorkspaceItem?>) : () -> Unit {
    override fun invoke() { selectedBay.value = bay }
}

/** Extends the wash in bay by minutes. */
internal fun QueueAction(
    scope: CoroutineScope, bay: WorkspaceItem, minutes: Int, pending: List<NativeJournal>, editingId: MutableState<String?>,
    message: MutableState<String>, cache: NativeCache, owner: String, branchId: MutableLongState, journalTick: MutableIntState,
    context: Context, reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?, api: MobileApi, bearer: String,
    bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>,
): () -> Unit = {
    scope.launch {
        // Each click launches its own coroutine, builds a BayEnqueueAction for the bay and calls
        // it with extend_wash. For minutes = 15 the fields are the washRef pair plus add_minutes =
        // "15".
        BayEnqueueAction(bay, scope, pending, editingId, message, cache, owner, branchId, journalTick, context, reloadMutex, demo, branch, api, bearer, bays, orders, offline)(
            "extend_wash", washRef(bay) + ("add_minutes" to minutes.toString()),
        )
    }
}

/**
 * Draws the button text for an extension, for example "+15" for 15 minutes.
 */
@Composable
internal fun RowScope.QueueLabel(minutes: Int) = Text("+$minutes")

/** Page.BAYS: the bays, the waiting queue and the cars waiting for payment, from the server and the phone's journal. */
@Composable
internal fun LazyItemScope.NativeWashBays(
    scope: CoroutineScope, api: MobileApi, bearer: String, owner: String, demo: Boolean, branch: ApiBranch?, branchId: MutableLongState, cache: NativeCache,
    config: MutableState<MobileConfigResponse?>, branches: MutableState<List<ApiBranch>>, catalog: MutableState<RequestFormResponse?>,
    admin: MutableState<AdminDataResponse?>, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>,
    dashboard: MutableState<DashboardStats?>, notices: MutableState<WashNotificationsResponse?>, busy: MutableState<Boolean>,
    offline: MutableState<Boolean>, journalSnapshot: MutableState<NativeJournalSnapshot>, journalTick: MutableIntState,
    reloadMutex: Mutex, message: MutableState<String>, page: MutableState<Page>, history: MutableState<List<Page>>,
    financeQueue: MutableLongState,
) {
    // The context is passed down to the outbox flush and to every panel that may send.
    val context = LocalContext.current
    val board = remember { mutableStateOf<NativeWashBoard?>(null) }
    // Demo orders come from the "demo-orders" cache entry that saveDemo writes, falling back to
    // NativeDemo.initial when nothing is stored.
    val demoOrders = remember { mutableStateOf(cache.get("demo-orders", Array<DemoOrder>::class.java)?.toList() ?: NativeDemo.initial) }
    // Any change to the journal, catalogue, bays, orders or demo orders restarts the effect. The
    // board is therefore rebuilt from the latest mix of server data and pending phone actions, and
    // an older rebuild is cancelled.
    LaunchedEffect(journalSnapshot.value, catalog.value, bays.value, orders.value, demoOrders.value) {
        WashBoardLoader(demo, journalSnapshot, catalog, bays, orders, board, demoOrders)()
    }
    val editingId = remember { mutableStateOf<String?>(null) }
    val prepayBay = remember { mutableStateOf<WorkspaceItem?>(null) }
    val finishBay = remember { mutableStateOf<WorkspaceItem?>(null) }
    val selectedBay = remember { mutableStateOf<WorkspaceItem?>(null) }
    val startOrder = remember { mutableStateOf<WorkspaceItem?>(null) }
    val cancelOrder = remember { mutableStateOf<WorkspaceItem?>(null) }
    val vehicleReview = remember { mutableStateOf<WorkspaceItem?>(null) }
    val queueWhatsApp = remember { mutableStateOf<WorkspaceItem?>(null) }
    val companyWash = remember { mutableStateOf<WorkspaceItem?>(null) }
    // Only entries still marked "pending" count as queued. Sent or failed entries no longer
    // disable buttons through queued().
    val pending = journalSnapshot.value.entries.filter { it.state == "pending" }.map { it.journal }
    // In demo mode the capabilities come from demoConfig, so the operations and vehicle buttons
    // follow the demo's rights rather than the server's.
    val caps = (if (demo) demoConfig else config.value)?.capabilities.orEmpty()
    val current = board.value
    // Setting cancelOrder runs the cancel once. Resetting it to null restarts the effect, which
    // then exits at the null check.
    LaunchedEffect(cancelOrder.value) {
        val q = cancelOrder.value ?: return@LaunchedEffect
        // Clearing the session fields makes washRef point at the queue entry, so a cancel always
        // targets the order and never a running wash. The target key falls back from localQueueRef
        // to queueId to id.
        enqueue(scope, pending, editingId, message, cache, owner, branchId, journalTick, context, reloadMutex, demo, branch, api, bearer, bays, orders, offline,
            "cancel_queue", "Отмена · ${q.plate}", "cancel:${q.localQueueRef ?: q.queueId?.toString() ?: q.id.toString()}", washRef(q.copy(sessionId = null, localSessionRef = null)))
        // This is reached only after enqueue returns. A second tap on the same order in the
        // meantime sets an equal value, so the running effect is not restarted.
        cancelOrder.value = null
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NativeWorkspaceQueueItem(scope, reloadMutex, demo, branch, api, bearer, branchId, config, branches, cache, catalog, admin, bays, orders, dashboard, context, busy, offline, notices)
        if (offline.value) Note("Нет связи с CRM. Показаны данные, сохранённые на телефоне.")
        // Until the loader produces a board, only the status row and this note are drawn.
        // return@Column skips every panel below.
        if (current == null) {
            Note(if (demo) "В демо-режиме доска постов не строится." else "Загружаем посты…")
            return@Column
        }
        // Cards are drawn by index, so each card receives the whole bay list along with its own
        // position.
        current.bays.indices.forEach { index ->
            NativeWorkspaceItemContent(index, current.bays, prepayBay, finishBay, scope, pending, editingId, cache, owner, branchId, context, reloadMutex,
                demo, branch, api, bearer, bays, orders, message, journalTick, offline, selectedBay)
        }
        selectedBay.value?.let { bay ->
            NativeWashCard(api, bearer, branchId.longValue, bay, cache, catalog.value, { selectedBay.value = null }, {
                // Opening finance closes the card first. An order not yet in the CRM sends 0 as
                // the queue, and nativeWorkspaceGo adds the page switch to history.
                selectedBay.value = null; financeQueue.longValue = bay.queueId ?: 0L; nativeWorkspaceGo(page, history, Page.FINANCE)
            }) { type, fields ->
                BayEnqueueAction(bay, scope, pending, editingId, message, cache, owner, branchId, journalTick, context, reloadMutex, demo, branch, api, bearer, bays, orders, offline)(type, fields)
            }
        }
        // At most one prepay panel and one finish panel are open, each driven by its own state.
        // Both can be shown at once because they do not clear each other.
        prepayBay.value?.let { item ->
            Panel {
                PrepayPanel(item, scope, journalSnapshot, cache, owner, branchId, page, context, reloadMutex, demo, branch, api, bearer, bays, orders,
                    pending, editingId, financeQueue, prepayBay, history, journalTick, offline, message)
            }
        }
        // FinishPanel receives finishBay so its cancel and finish buttons can close it.
        finishBay.value?.let { bay -> Panel { FinishPanel(bay, scope, demo, cache, demoOrders, journalSnapshot, owner, branchId, context, reloadMutex, branch, api, bearer, bays, orders, journalTick, offline, message, finishBay) } }
        Heading("Очередь")
        if (current.waiting.isEmpty()) Note("Очередь пуста.")
        current.waiting.forEach { q ->
            Panel {
                // The operations and vehicles_manage capabilities are checked per row, so a user
                // without them sees the queue read-only.
                WorkspaceItemPanel(q, "operations" in caps, "vehicles_manage" in caps, demo, vehicleReview, pending, editingId, queueWhatsApp, startOrder, admin, cancelOrder)
                // The company picker is offered only to users with the operations capability.
                if ("operations" in caps) QueueCompany(q, catalog, companyWash, scope, pending, editingId, message, cache, owner, branchId, journalTick, context, reloadMutex, demo, branch, api, bearer, bays, orders, offline)
                // The start panel opens inside the row whose id matches startOrder, so only one
                // waiting car is being started at a time.
                if (startOrder.value?.id == q.id) StartPanel(q, current, admin, scope, demo, demoOrders, cache, pending, editingId, message, owner, branchId, journalTick, context, reloadMutex, branch, api, bearer, bays, orders, offline, startOrder)
            }
        }
        vehicleReview.value?.let { q ->
            VehicleReviewDialog(q, admin, catalog, pending, editingId, scope, cache, owner, branchId, context, reloadMutex, demo, branch, api, bearer, bays, orders, journalTick, offline, message, vehicleReview)
        }
        // The WhatsApp dialog gets the current board so it can name a free bay.
        queueWhatsApp.value?.let { q -> QueueWhatsAppDialog(q, current, queueWhatsApp) }
        // The heading and rows for cars awaiting payment appear only when the board has such cars.
        if (current.parking.isNotEmpty()) Heading("Ожидают оплату")
        // These rows use a different NativeWorkspaceItemContent overload, one that can open the
        // prepay panel or the finance page.
        current.parking.forEach { item -> Panel { NativeWorkspaceItemContent(item, page, prepayBay, context, financeQueue, history) } }
    }
}

/** Picks a free bay and a washer for a waiting car and starts its wash. */
@Composable
private fun StartPanel(
    q: WorkspaceItem, board: NativeWashBoard, admin: MutableState<AdminDataResponse?>, scope: CoroutineScope, demo: Boolean,
    demoOrders: MutableState<List<DemoOrder>>, cache: NativeCache, pending: List<NativeJournal>, editingId: MutableState<String?>,
    message: MutableState<String>, owner: String, branchId: MutableLongState, journalTick: MutableIntState, context: Context, reloadMutex: Mutex,
    branch: ApiBranch?, api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>,
    offline: MutableState<Boolean>, startOrder: MutableState<WorkspaceItem?>,
) {
    // Keyed on q.id, the chosen bay and washer reset to none whenever another order's start panel
    // opens.
    val bay = remember(q.id) { mutableLongStateOf(0L) }
    val worker = remember(q.id) { mutableLongStateOf(0L) }
    val saving = remember { mutableStateOf(false) }
    // Only bays marked "free" are offered. If the chosen bay stops being free, chosenBay turns
    // null and the button disables itself.
    val freeBays = board.bays.filter { it.status == "free" }
    // Outside demo mode only washers with available == 1 appear, and the list is empty until the
    // admin data has loaded.
    val workers = if (demo) NativeDemo.workers else admin.value?.washers.orEmpty().filter { it.available == 1 }
    // The picker reports ids as strings, which are parsed back to Long for the state.
    Picker("Бокс", freeBays.firstOrNull { it.id == bay.longValue }?.name ?: "Выберите", freeBays.map { it.id.toString() to it.name }) { bay.longValue = it.toLong() }
    Picker("Мойщик", workers.firstOrNull { it.id == worker.longValue }?.name ?: "Выберите", workers.map { it.id.toString() to it.name }) { worker.longValue = it.toLong() }
    val chosenBay = freeBays.firstOrNull { it.id == bay.longValue }
    val chosenWorker = workers.firstOrNull { it.id == worker.longValue }
    // The enabled check guarantees chosenBay and chosenWorker are non-null when onClick runs,
    // which the !! in the fields rely on.
    Button(
        onClick = {
            saving.value = true
            val key = q.localQueueRef ?: q.queueId?.toString() ?: q.id.toString()
            val fields = washRef(q.copy(sessionId = null, localSessionRef = null)) + listOfNotNull(
                "bay_id" to bay.longValue.toString(), "bay_name" to chosenBay!!.name, "employee_id" to chosenWorker!!.id.toString(),
                "employee_name" to chosenWorker.name, q.estimatedMinutes.takeIf { it > 0 }?.let { "minutes" to it.toString() },
            )
            scope.launch {
                // The pending list is copied, so startWashAction works on its own list and not the
                // composition's.
                startWashAction(demo, q, key, fields, demoOrders, chosenWorker, bay, cache, scope, pending.toMutableList(), editingId, message, owner, branchId,
                    journalTick, context, reloadMutex, branch, api, bearer, bays, orders, offline, startOrder, saving)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving.value && chosenBay != null && chosenWorker != null,
    ) { SaveButtonLabel(saving) }
}

/** Finishes the wash in a bay: the payment method, then the finish button. */
@Composable
private fun FinishPanel(
    bay: WorkspaceItem, scope: CoroutineScope, demo: Boolean, cache: NativeCache, demoOrders: MutableState<List<DemoOrder>>,
    journalSnapshot: MutableState<NativeJournalSnapshot>, owner: String, branchId: MutableLongState, context: Context, reloadMutex: Mutex,
    branch: ApiBranch?, api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>,
    journalTick: MutableIntState, offline: MutableState<Boolean>, message: MutableState<String>, finishBay: MutableState<WorkspaceItem?>,
) {
    val saving = remember { mutableStateOf(false) }
    // Keyed on bay.id, so switching to another bay resets the method to cash and clears the split
    // parts.
    val method = remember(bay.id) { mutableStateOf("cash") }
    val parts = remember(bay.id) { mutableStateMapOf<String, String>() }
    // Nothing is owed when paid or billed to a company. Otherwise the server's remainder is used,
    // or else the full amount converted to minor units: amount 5000 with no remainder gives
    // 500000.
    val remainingMinor = if (bay.paymentStatus == "paid" || bay.paymentStatus == "company_due") 0L else bay.paymentRemainingMinor.takeIf { it > 0 } ?: bay.amount * 100L
    Text("Завершение · ${bay.name} · ${bay.plate}", fontSize = 18.sp)
    // Company washes and fully paid washes get no method picker, and the method stays at its
    // default "cash".
    if (bay.companyId <= 0 && remainingMinor > 0) {
        val methods = listOf("cash" to "Наличные", "card" to "Банковская карта", "kaspi" to "Kaspi")
        Picker("Способ оплаты", methods.firstOrNull { it.first == method.value }?.second ?: "Выберите", methods) { method.value = it }
    }
    // The finish button gets the computed remainder together with the chosen method and parts.
    FinishButtonContent(saving, scope, bay, remainingMinor, method, demo, cache, demoOrders, journalSnapshot, owner, branchId, context, reloadMutex, branch,
        api, bearer, bays, orders, parts, true, journalTick, offline, message, finishBay)
    androidx.compose.material3.TextButton(onClick = { finishBay.value = null }) { Text("Отмена") }
}

/**
 * Saves one finance action of item's order (a prepayment "payment" with its amount, method and comment)
 * on the phone through the outbox, as the finance screen does; sent at once when online. False, with
 * the reason in message, when the phone refused it.
 */
internal suspend fun financeAction(
    context: Context, scope: CoroutineScope, journalSnapshot: MutableState<NativeJournalSnapshot>, cache: NativeCache, owner: String,
    branchId: MutableLongState, journalTick: MutableIntState, reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?, api: MobileApi, bearer: String,
    bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>, message: MutableState<String>,
    item: WorkspaceItem, action: String, label: String, extra: Map<String, String>,
): Boolean {
    // Demo mode and a missing branch refuse without a message, so nothing changes on screen.
    if (demo || branch == null) return false
    // A finance action needs the server's queue id. An order still local sets this message and
    // stops, because the target key is built from that id.
    val queueId = item.queueId ?: run { message.value = "Заявка ещё не отправлена в CRM. Повторите после отправки."; return false }
    try {
        withContext(Dispatchers.IO) {
            // extra is merged last, so any key it repeats, even action or queue_id, overrides the
            // base value under Kotlin's Map plus.
            cache.saveApiOperation(owner, branchId.longValue, "finance", "$label · ${item.plate}", "finance:$queueId", mapOf("action" to action, "queue_id" to queueId.toString()) + extra)
        }
    } catch (e: Exception) {
        message.value = e.message ?: "Не удалось сохранить операцию на телефоне"
        return false
    }
    // This bump happens only after a successful save, and the send is launched and not awaited, as
    // in enqueue.
    journalTick.intValue++
    if (!offline.value) scope.launch { sendAndRefreshFloor(context, cache, branchId, journalTick, reloadMutex, api, bearer, bays, orders, offline) }
    return true
}

/** A complex prepayment is taken on the order's finance page. */
internal fun openComplexPayment(
    context: Context, scope: CoroutineScope, journalSnapshot: MutableState<NativeJournalSnapshot>, cache: NativeCache, owner: String,
    branchId: MutableLongState, financeQueue: MutableLongState, prepayBay: MutableState<WorkspaceItem?>, page: MutableState<Page>,
    history: MutableState<List<Page>>, journalTick: MutableIntState, reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?, api: MobileApi,
    bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>,
    message: MutableState<String>, item: WorkspaceItem,
): Boolean {
    // The panel is closed before navigating, so it is not open when the user comes back.
    prepayBay.value = null
    // openFinanceQueue returns the navigation action, which is run at once.
    openFinanceQueue(item, financeQueue, page, history)()
    return true
}

/** Closes the payment of a car waiting on the parking: a settle_parked_payment with the method (and the split parts, if any). */
internal suspend fun parkingPayment(
    financeQueue: MutableLongState, prepayBay: MutableState<WorkspaceItem?>, page: MutableState<Page>, history: MutableState<List<Page>>,
    message: MutableState<String>, context: Context, scope: CoroutineScope, journalSnapshot: MutableState<NativeJournalSnapshot>, cache: NativeCache,
    owner: String, branchId: MutableLongState, journalTick: MutableIntState, reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?, api: MobileApi,
    bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>,
    pending: List<NativeJournal>, editingId: MutableState<String?>, item: WorkspaceItem, method: String, parts: SnapshotStateMap<String, String>,
): Boolean {
    // Only a complex method with at least one positive part adds payment_split_json. Parts are
    // sent in major units with two decimals, for example a minor value of 150050 becomes 1500.50.
    val fields = washRef(item.copy(sessionId = null, localSessionRef = null)) + listOfNotNull(
        "payment_method" to method,
        parts.mapNotNull { (part, amount) -> NativeTireRules.minor(amount)?.takeIf { it > 0 }?.let { part to it } }.takeIf { method == "complex" && it.isNotEmpty() }?.let { split ->
            "payment_split_json" to JsonArray().also { rows -> split.forEach { (part, minor) -> rows.add(JsonObject().apply { addProperty("method", part); addProperty("amount", BigDecimal(minor).movePointLeft(2)) }) } }.toString()
        },
    )
    // The result is enqueue's, so false means the phone refused to store it, and the send is
    // launched and not awaited.
    return enqueue(scope, pending, editingId, message, cache, owner, branchId, journalTick, context, reloadMutex, demo, branch, api, bearer, bays, orders, offline,
        "settle_parked_payment", "Оплата · ${item.plate}", "settle:${item.localQueueRef ?: item.queueId?.toString() ?: item.id.toString()}", fields)
}

/** The prepayment of a wash in a bay, or the payment of a car waiting for it on the parking. */
@Composable
private fun PrepayPanel(
    item: WorkspaceItem, scope: CoroutineScope, journalSnapshot: MutableState<NativeJournalSnapshot>, cache: NativeCache, owner: String,
    branchId: MutableLongState, page: MutableState<Page>, context: Context, reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?, api: MobileApi,
    bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, pending: List<NativeJournal>,
    editingId: MutableState<String?>, financeQueue: MutableLongState, prepayBay: MutableState<WorkspaceItem?>, history: MutableState<List<Page>>,
    journalTick: MutableIntState, offline: MutableState<Boolean>, message: MutableState<String>,
) {
    // A completed wash turns the panel into the final payment, with a split option. Otherwise it
    // is a prepayment with a free amount and a comment.
    val finalPayment = item.status == "completed"
    val saving = remember(item.id) { mutableStateOf(false) }
    val method = remember(item.id) { mutableStateOf("cash") }
    val parts = remember(item.id) { mutableStateMapOf<String, String>() }
    val amount = remember(item.id) { mutableStateOf("") }
    val comment = remember(item.id) { mutableStateOf("") }
    // This line has no check for paid or company_due, unlike FinishPanel. It uses the server's
    // remainder when positive, else amount × 100.
    val remainingMinor = item.paymentRemainingMinor.takeIf { it > 0 } ?: item.amount * 100L
    val methods = listOf("cash" to "Наличные", "card" to "Банковская карта", "kaspi" to "Kaspi", "complex" to "Сложная оплата")
    Text("${if (finalPayment) "Оплата" else "Предоплата"} · ${item.plate}", fontSize = 18.sp)
    Text("К оплате: ${minorMoney(remainingMinor.toString())} ₸", color = Muted)
    Picker("Способ оплаты", methods.firstOrNull { it.first == method.value }?.second ?: "Выберите", methods) { method.value = it }
    // Split fields appear only for the final payment with complex chosen, one field for each
    // method except complex itself.
    if (finalPayment && method.value == "complex") methods.filter { it.first != "complex" }.forEach { (part, label) -> Field("$label ₸", parts[part].orEmpty()) { parts[part] = it } }
    // For a prepayment with complex chosen, no amount or comment fields are shown.
    if (!finalPayment && method.value != "complex") {
        Field("Сумма предоплаты ₸", amount.value) { amount.value = it }
        Field("Комментарий", comment.value) { comment.value = it }
    }
    // Only parts that parse to a positive minor value count as filled. Empty fields and zeros are
    // ignored.
    val filled = parts.values.mapNotNull { NativeTireRules.minor(it)?.takeIf { minor -> minor > 0 } }
    // A complex final payment needs at least two filled parts summing exactly to the remainder.
    // For a remainder of 500000, 300000 cash with 200000 card passes, but 500000 cash alone does
    // not.
    val splitValid = !finalPayment || method.value != "complex" || (filled.size >= 2 && filled.sum() == remainingMinor)
    // The flag passed first marks a complex prepayment, the one case where this panel shows no
    // input fields.
    NativeWorkspaceSubmitButton(saving, scope, !finalPayment && method.value == "complex", journalSnapshot, cache, owner, branchId, page, context, reloadMutex,
        demo, branch, api, bearer, bays, orders, item, finalPayment, pending, editingId, method, parts, amount, comment, splitValid, financeQueue, prepayBay,
        history, journalTick, offline, message)
    androidx.compose.material3.TextButton(onClick = { prepayBay.value = null }) { Text("Отмена") }
}

/** The company of a queued order: its button, then the list of the branch's companies to pick from. */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.QueueCompany(
    q: WorkspaceItem, catalog: MutableState<RequestFormResponse?>, companyWash: MutableState<WorkspaceItem?>, scope: CoroutineScope,
    pending: List<NativeJournal>, editingId: MutableState<String?>, message: MutableState<String>, cache: NativeCache, owner: String,
    branchId: MutableLongState, journalTick: MutableIntState, context: Context, reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?,
    api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>, orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>,
) {
    // The key follows the same fallback as the cancel and start keys, so a not-yet-sent order
    // still gets a stable target.
    val key = q.localQueueRef ?: q.queueId?.toString() ?: q.id.toString()
    with(WorkspaceItemColumnContent(q, key, catalog, companyWash, editingId, pending)) { Content() }
    // The picker opens under only one order, the one whose id companyWash holds.
    if (companyWash.value?.id != q.id) return
    // Choosing a company closes the picker before the save starts, so a second tap cannot reach
    // it.
    Picker("Компания", "Выберите", catalog.value?.companies.orEmpty().map { it.id.toString() to it.name }) { id ->
        companyWash.value = null
        // The company is sent against the queue entry, with the session fields cleared, and keyed
        // "queue-company:" plus the order key.
        scope.launch {
            enqueue(scope, pending, editingId, message, cache, owner, branchId, journalTick, context, reloadMutex, demo, branch, api, bearer, bays, orders, offline,
                "set_queue_company", "Компания · ${q.plate}", "queue-company:$key", washRef(q.copy(sessionId = null, localSessionRef = null)) + ("company_id" to id))
        }
    }
}

/** The label of a queued order's company button. */
@Composable
internal fun washCompanyLabel(item: WorkspaceItem) = Text(if (item.companyId > 0) "Сменить компанию" else "Закрепить за компанией")

/** The review of a car whose make or model the catalogue doesn't know, before it drives into a bay. */
@Composable
private fun VehicleReviewDialog(
    q: WorkspaceItem, admin: MutableState<AdminDataResponse?>, catalog: MutableState<RequestFormResponse?>, pending: List<NativeJournal>,
    editingId: MutableState<String?>, scope: CoroutineScope, cache: NativeCache, owner: String, branchId: MutableLongState, context: Context,
    reloadMutex: Mutex, demo: Boolean, branch: ApiBranch?, api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>,
    orders: MutableState<List<WorkspaceItem>>, journalTick: MutableIntState, offline: MutableState<Boolean>, message: MutableState<String>,
    vehicleReview: MutableState<WorkspaceItem?>,
) {
    // The form starts from what the client submitted and resets when another car's review opens.
    val make = remember(q.id) { mutableStateOf(q.submittedMake) }
    val model = remember(q.id) { mutableStateOf(q.submittedModel) }
    val typeId = remember(q.id) { mutableLongStateOf(q.submittedVehicleTypeId) }
    val saving = remember(q.id) { mutableStateOf(false) }
    // The admin's body types are used unless they are missing or empty; then the catalogue's list
    // is used.
    val types = admin.value?.vehicleTypes?.ifEmpty { null } ?: catalog.value?.vehicleTypes.orEmpty()
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { vehicleReview.value = null },
        title = { Text("Проверка автомобиля · ${q.plate}") },
        text = {
            if (branch != null) NativeWorkspaceColumn(make, model, types, typeId, saving, scope, cache, owner, branchId, context, reloadMutex, demo, branch,
                api, bearer, bays, orders, q, queued(pending, editingId, "vehicle-review:${q.vehicleReviewId}"), journalTick, offline, message, vehicleReview)()
        },
        confirmButton = { androidx.compose.material3.TextButton(onClick = { vehicleReview.value = null }) { Text("Закрыть") } },
    )
}

/**
 * Sends the review's decision (confirm, save_private or add_catalog) with the make, model and body type
 * through the outbox, keyed by the review, then closes the form.
 */
internal fun submitReview(
    scope: CoroutineScope, saving: MutableState<Boolean>, item: WorkspaceItem, make: MutableState<String>, model: MutableState<String>,
    typeId: MutableLongState, context: Context, cache: NativeCache, owner: String, branchId: MutableLongState, journalTick: MutableIntState,
    reloadMutex: Mutex, demo: Boolean, branch: ApiBranch, api: MobileApi, bearer: String, bays: MutableState<List<WorkspaceItem>>,
    orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>, message: MutableState<String>,
    vehicleReview: MutableState<WorkspaceItem?>, action: String,
) {
    // Demo mode returns before saving flips, so the form never shows a spinner there.
    if (demo) return
    saving.value = true
    scope.launch {
        try {
            // A car not yet in the CRM sends queue_id "0". Make and model are trimmed so stray
            // spaces are not stored.
            val fields = mapOf("action" to action, "review_id" to item.vehicleReviewId.toString(), "queue_id" to (item.queueId ?: 0L).toString(),
                "make" to make.value.trim(), "model" to model.value.trim(), "vehicle_type_id" to typeId.longValue.toString())
            withContext(Dispatchers.IO) {
                // The review id makes up the journal key, which is the same key the dialog passes
                // to queued() to lock the form.
                cache.saveApiOperation(owner, branchId.longValue, "vehicle-review", "Проверка автомобиля · ${item.plate}", "vehicle-review:${item.vehicleReviewId}", fields)
            }
            // The dialog closes right after the local save, while the send below continues in the
            // same coroutine.
            journalTick.intValue++
            vehicleReview.value = null
            // The send is awaited here, so an exception from it also lands in message through the
            // catch below.
            if (!offline.value) sendAndRefreshFloor(context, cache, branchId, journalTick, reloadMutex, api, bearer, bays, orders, offline)
        } catch (e: Exception) {
            message.value = e.message ?: "Не удалось сохранить проверку на телефоне"
        } finally {
            // saving is reset on success and failure alike.
            saving.value = false
        }
    }
}

/** The WhatsApp message that tells a client who booked online that their turn has come, with the first free bay. */
@Composable
private fun QueueWhatsAppDialog(q: WorkspaceItem, board: NativeWashBoard, queueWhatsApp: MutableState<WorkspaceItem?>) {
    val context = LocalContext.current
    // The button is offered only for a phone normalizePhone accepts, so a notice is always made.
    val notice = QueueWhatsApp.create(q.phone, q.customer, q.vehicle, q.plate, board.bays.firstOrNull { it.status == "free" }?.name.orEmpty()) ?: return
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { queueWhatsApp.value = null },
        title = { Text("WhatsApp") },
        text = { Text(notice.message) },
        confirmButton = {
            Button(onClick = {
                val uri = android.net.Uri.Builder().scheme("https").authority("wa.me").appendPath(notice.phone).appendQueryParameter("text", notice.message).build()
                runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                queueWhatsApp.value = null
            }) { Text("Открыть WhatsApp") }
        },
        dismissButton = { androidx.compose.material3.TextButton(onClick = { queueWhatsApp.value = null }) { Text("Отмена") } },
    )
}
