/*
 * Compose screens for a tire-service branch: a home dashboard and a storage screen that switches
 * between the list of stored sets and an intake form. Both screens show the JSON snapshot saved in
 * NativeCache first and then replace it with the result of MobileApi.nativeScreen, which is
 * written back to the cache. MutableState holders created in the composables are passed to the
 * suspend load overloads, which set the loading flag, data, freshness and message. Background
 * loops reload the data: a lifecycle-bound poller on the home screen and an outbox watcher on the
 * storage screen. The intake form edits one TireIntakeDraft, which is autosaved only after load
 * has restored the cached draft and set the ready flag.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.MobileApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeTireRules
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import retrofit2.HttpException
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.TextButton
import kotlinx.coroutines.delay
import kz.torrovel.crm.data.NativeJournalSnapshot
import java.time.LocalDate
import kz.torrovel.crm.data.NativeDraft
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import kotlinx.coroutines.CoroutineScope

/**
 * Renames callbacks as it forwards them: ownerScope becomes sessionScope, brandName becomes
 * installTitle, onJobs becomes onQueue, onNewStorage becomes onInstall, onPlanner becomes
 * onBooking and onAccruals becomes onReports.
 */
@Composable
fun NativeTireHome(
    api: MobileApi,
    bearer: String,
    branch: ApiBranch?,
    ownerScope: String,
    brandName: String,
    onJobs: () -> Unit,
    onStorage: () -> Unit,
    onNewStorage: () -> Unit,
    onPlanner: (Long) -> Unit,
    onAccruals: () -> Unit,
) {
    // Content state is reset whenever the owner scope or the selected branch changes.
    key(ownerScope, branch?.id) {
        NativeTireHomeContent(api, bearer, branch, ownerScope, brandName, onJobs, onStorage, onNewStorage, onPlanner, onAccruals)
    }
}

// Home screen of the tire service for the selected branch: branch card, counters, post status and menu.
@Composable
private fun NativeTireHomeContent(
    api: MobileApi,
    bearer: String,
    branch: ApiBranch?,
    sessionScope: String,
    installTitle: String,
    onQueue: () -> Unit,
    onStorage: () -> Unit,
    onInstall: () -> Unit,
    onBooking: (Long) -> Unit,
    onReports: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // A null branch or a non-positive id renders only a hint and returns before any state, cache
    // or effect is created, so nothing is loaded for it.
    val branchId = branch?.id ?: 0L
    if (branchId <= 0L) {
        Note("Выберите точку шиномонтажа.")
        return
    }
    // The ":home" suffix keeps this cache apart from the storage screen's cache, which uses the
    // same storageScope without a suffix.
    val cache = remember(sessionScope, branchId) {
        NativeCache(context, NativeTireRules.storageScope(sessionScope, branchId) + ":home")
    }
    val data = remember(sessionScope, branchId) { mutableStateOf<JsonObject?>(null) }
    // Fresh stays false until a network load succeeds, so the post lines below can tell live data
    // from cached data.
    val fresh = remember(sessionScope, branchId) { mutableStateOf(false) }
    // The message and busy flags carry no keys, but the enclosing key() still resets them when the
    // owner or branch changes.
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Show the cached snapshot first, then load the current data.
    LaunchedEffect(sessionScope, branchId) {
        // The cached snapshot is shown first while fresh is still false. The post status therefore
        // reads as outdated until load updates it.
        data.value = withContext(Dispatchers.IO) { nativeTireHomeCacheRead(cache) }
        // Runs after the cache read in the same coroutine, so the network result always replaces
        // the cached snapshot and never the other way round.
        load(api, bearer, branchId, busy, data, fresh, cache, message)
    }
    LaunchedEffect(sessionScope, branchId, lifecycle) {
        // The poller runs only while the screen is at least STARTED. It is cancelled when the
        // screen goes to the background and restarted when it returns.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            nativeTireHomePoller(busy, api, bearer, branchId, data, fresh, cache, message)
        }
    }

    val d = data.value
    // Counts feed the storage counters further down. A missing object makes every counter show 0.
    val counts = d?.getAsJsonObject("counts")
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 18.dp)
    ) {
        Text(
            "ХРАНЕНИЕ ШИН",
            Modifier.padding(bottom = 13.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(Color(0xFF3A278E), Color(0xFF2868B8))), RoundedCornerShape(24.dp))
                .padding(horizontal = 20.dp, vertical = 22.dp)
        ) {
            Column {
                // A blank title falls back to the generic tire-service name.
                Text(installTitle.ifBlank { "Шиномонтаж" }, fontSize = 27.sp, fontWeight = FontWeight.Black)
                Text(branch?.name.orEmpty(), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(branch?.address.orEmpty(), Modifier.padding(top = 13.dp), fontSize = 13.sp)
                Text("Хранение, договоры и шиномонтаж", Modifier.padding(top = 18.dp), fontSize = 13.sp)
            }
        }
        // The bar follows the busy flag that load sets and clears in its finally block.
        if (busy.value) LinearProgressIndicator(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
        )
        if (message.value.isNotBlank()) Note(message.value)
        MenuButton("Планер записи", "Запись по телефону, онлайн-заявки и живая очередь") {
            if (branchId > 0) onBooking(branchId)
        }
        val jobs = d?.getAsJsonObject("jobs")
        val busyPosts = d?.getAsJsonObject("busy")
        Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
            // A missing or non-numeric value shows as 0. Both counters open the job queue.
            TireCounter("В очереди", jobs?.text("new")?.toIntOrNull() ?: 0, Modifier.weight(1f), onQueue)
            TireCounter("В работе", jobs?.text("in_progress")?.toIntOrNull() ?: 0, Modifier.weight(1f), onQueue)
        }
        // Decision order per post: no data at all, then cached but not fresh, then busy when the
        // flag text is "true", and free otherwise. For example, a cached snapshot with booking
        // "true" reads as outdated until a load succeeds and sets fresh.
        Note("Пост по записи: " + if (d == null) "нет данных" else if (!fresh.value) "нет актуальных данных — обновите экран" else if (busyPosts?.text("booking") == "true") "занят" else "свободен")
        Note("Пост живой очереди: " + if (d == null) "нет данных" else if (!fresh.value) "нет актуальных данных — обновите экран" else if (busyPosts?.text("live") == "true") "занят" else "свободен")
        // The overview is optional. When it is present, each branch row becomes a button that
        // opens that branch's planner.
        d?.getAsJsonObject("bookings_overview")?.let { overview ->
            Text("Новых онлайн-заявок: " + overview.text("total"), fontWeight = FontWeight.Bold)
            overview.rows("branches").forEach { row ->
                MenuButton(row.text("name"), "По записи: " + row.text("booking") + " · Живая очередь: " + row.text("live")) {
                    val requestedBranch = row.id()
                    // A row without a numeric id maps to 0 and does not navigate.
                    if (requestedBranch > 0) onBooking(requestedBranch)
                }
            }
        }
        // Server flags are compared with the text "true". An absent flag hides the section.
        if (d?.text("can_reports") == "true") MenuButton("Начисления и отчёт", "Сотрудники, услуги и все доступные точки", onReports)
        // The payments panel appears only when received_today is present and not JSON null. An
        // absent key gives null, which is not equal to false.
        if (d?.get("received_today")?.isJsonNull == false) Panel { nativeTireHomePayments(data) }
        if (d?.text("can_storage") == "true") {
            Column(Modifier.padding(vertical = 16.dp), Arrangement.spacedBy(10.dp)) {
                Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
                    TireCounter("На хранении", counts?.text("stored")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                    TireCounter("К выдаче", counts?.text("ready")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                }
                Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
                    TireCounter("Ждут подписи", counts?.text("contracts_pending")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                    TireCounter("Срок ≤ 30 дней", counts?.text("expiring")?.toIntOrNull() ?: 0, Modifier.weight(1f), onStorage)
                }
            }
        }
        if (d?.text("can_storage") == "true") {
            // The button is disabled during a load so that intake cannot start while data is being
            // replaced.
            Button(
                onClick = onInstall,
                enabled = !busy.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
            ) { Text("Принять на хранение", fontWeight = FontWeight.Black) }
        }
        if (d?.text("can_storage") == "true") MenuButton("Комплекты на хранении", "QR, ячейка, фото, срок и электронный договор", onStorage)
        MenuButton("Шиномонтаж", "Новая заявка и исполнители", onQueue)
        if (d?.text("can_storage") == "true") {
            MenuButton(
                "Договоры",
                "Ожидают подписи: " + (counts?.text("contracts_pending") ?: "0"),
                onStorage
            )
        }
    }
}

/**
 * Home-screen loader: fetches the tire-workspace screen and publishes it, marks it fresh and
 * caches it. On failure it clears fresh and picks a message.
 */
internal suspend fun load(
    api: MobileApi,
    bearer: String,
    orgId: Long,
    loadingState: MutableState<Boolean>,
    dataState: MutableState<JsonObject?>,
    refreshingState: MutableState<Boolean>,
    cache: NativeCache,
    statusState: MutableState<String>,
) {
    var loading by loadingState
    var data by dataState
    var refreshing by refreshingState
    var status by statusState
    loading = true
    try {
        val response = api.nativeScreen(bearer, orgId, "tire-workspace")
        // A response whose ok field is not "true" throws with the server's error text. That error
        // lands in the generic Exception branch below, so it shows the offline or first-load
        // message.
        if (text(response, "ok") != "true") error(text(response, "error"))

        // Data is published before the cache write, so the screen updates even if the disk write
        // is slow.
        data = response
        refreshing = true
        withContext(Dispatchers.IO) { cache.put("tire-storage", response) }
        status = ""
    } catch (cause: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop instead of showing an offline message
        // when the screen leaves.
        throw cause
    } catch (cause: Exception) {
        refreshing = false
        // The auth case is checked first because it nulls data. The next branch then separates
        // "nothing cached yet" from "showing a cached snapshot".
        status = when {
            // Authorization failures drop the shown data so stale content is not kept on screen.
            cause is HttpException && cause.code() in listOf(401, 403) -> {
                data = null
                "Нет доступа. Выполните вход заново."
            }
            data == null -> "Для первой загрузки рабочего экрана нужна связь."
            else -> "Нет связи. Показаны сохранённые данные."
        }
    } finally {
        // Clears the loading flag on success, failure and cancellation alike.
        loading = false
    }
}

/**
 * Clickable card with the number above its label and a minimum height of 92dp, so tiles in a row
 * line up even with two-line labels.
 */
@Composable private fun TireCounter(label: String, value: Int, modifier: Modifier, onClick: () -> Unit) = Surface(onClick = onClick, modifier = modifier.heightIn(min = 92.dp), shape = RoundedCornerShape(19.dp), color = MaterialTheme.colorScheme.surface) { Column(Modifier.padding(14.dp)) { Text(value.toString(), fontSize = 24.sp, fontWeight = FontWeight.Black); Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 15.sp) } }

// Content is keyed by owner so that switching owner resets its remembered state.
@Composable
fun NativeTireStorage(
    api: MobileApi, bearer: String, ownerId: Long, ownerScope: String, onBack: () -> Unit,
    startIntake: Boolean = false, onIntakeStarted: () -> Unit = {}
) = key(ownerScope, ownerId) { NativeTireStorageContent(api, bearer, ownerId, ownerScope, onBack, startIntake, onIntakeStarted) }

// Tire storage screen: shows either the intake form or the list of stored sets,
// plus the selected contract card and the private media preview. Also loads the
// data, saves the intake draft and polls the outbox in the background.
@Composable
private fun NativeTireStorageContent(
    api: MobileApi,
    bearer: String,
    branch: Long,
    ownerScope: String,
    onBack: () -> Unit,
    startIntake: Boolean = false,
    onIntakeStarted: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on owner and branch, so each owner and branch pair reads and writes its own cache
    // namespace.
    val cache = remember(ownerScope, branch) {
        NativeCache(context, NativeTireRules.storageScope(ownerScope, branch))
    }
    val data = remember(ownerScope, branch) { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Holds the owner key that load last restored for. It stays blank until the first load, which
    // keeps the outbox watcher idle.
    val owner = remember(ownerScope, branch) { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val outbox = remember(ownerScope, branch) { mutableStateOf(NativeJournalSnapshot.EMPTY) }
    val intake = remember { mutableStateOf(false) }
    val media = remember { mutableStateOf<PrivateMedia?>(null) }
    val selected = remember { mutableStateOf<JsonObject?>(null) }
    // Starts as an empty draft. Load replaces it with the cached draft before draftReady turns
    // true.
    val draft = remember(ownerScope, branch) { mutableStateOf(TireIntakeDraft()) }
    // Gates autosave. While it is false, the empty initial draft is never written over the cached
    // one.
    val draftReady = remember(ownerScope, branch) { mutableStateOf(false) }
    LaunchedEffect(ownerScope, branch) {
        // The arguments follow load's parameter order, so the bearer token fills the screenId slot
        // and load passes it on as the first argument of nativeScreen.
        load(
            ownerScope,
            api,
            bearer,
            branch,
            busy,
            owner,
            cache,
            data,
            draft,
            outbox,
            draftReady,
            message
        )
    }
    LaunchedEffect(startIntake) {
        // Opens the form once and notifies the caller right after.
        if (startIntake) {
            intake.value = true
            onIntakeStarted()
        }
    }
    // Debounced autosave. Every draft change restarts this effect, which cancels the pending
    // delay, so only a draft left unchanged for 200 ms is written. For example, five keystrokes
    // 100 ms apart cause a single save after the last one.
    LaunchedEffect(draft.value, draftReady.value) {
        if (draftReady.value) {
            delay(200)
            withContext(Dispatchers.IO) { nativeTireStorageSaveDraft(cache, draft) }
        }
    }
    // Polls the outbox and reloads once a previously pending tire-storage entry is accepted.
    LaunchedEffect(cache) {
        // Holds the tire-storage journal ids that were pending on the previous tick. It starts
        // empty, so the first tick never triggers a reload.
        var pending = emptySet<String>()
        while (true) {
            delay(2_000)
            // Skips ticks until load has recorded an owner.
            if (owner.value.isBlank()) continue
            val nextSnapshot = withContext(Dispatchers.IO) {
                nativeTireStorageNextSnapshot(cache, branch, owner)
            }
            val nextPending = nextSnapshot.entries
                .filter {
                    it.journal.entity.startsWith("tire-storage:") && it.state == "pending"
                }
                .map { it.journal.id }
                .toSet()
            // Only ids that left the pending set are checked. For example, pending {a, b} followed
            // by {b}, with a now accepted, reloads once. If a ends in any other state, nothing
            // reloads.
            for (id in pending.minus(nextPending)) {
                if (nextSnapshot.entries.any {
                        it.journal.id == id && it.state == "accepted"
                    }
                ) {
                    load(
                        ownerScope,
                        api,
                        bearer,
                        branch,
                        busy,
                        owner,
                        cache,
                        data,
                        draft,
                        outbox,
                        draftReady,
                        message
                    )
                    // One reload covers every entry accepted in this tick, so the loop stops after
                    // the first match.
                    break
                }
            }
            pending = nextPending
            // Assigns only when the snapshot differs, which avoids recomposing on identical polls.
            if (nextSnapshot != outbox.value) outbox.value = nextSnapshot
        }
    }
    BackHandler {
        // Back first closes the intake form and leaves the screen only from the list.
        if (intake.value) {
            intake.value = false
        } else {
            onBack()
        }
    }

    val payload = data.value
    // Recomputed only when the payload object is replaced by a load.
    val sets = remember(payload) { payload?.rows("sets") ?: emptyList() }
    if (intake.value) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Closes the form but keeps the draft, which stays saved and reappears the next time
            // the form opens.
            TextButton(onClick = { intake.value = false }) {
                Text("Назад")
            }
            Heading("Принять шины")
            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (message.value.isNotBlank()) Note(message.value)
            TireIntakeForm(
                payload,
                draft.value,
                { setIntakeDraft(draft, it) },
                busy.value,
                { submit(scope, busy, draft, cache, branch, owner, message, outbox, context, intake, ownerScope, api, bearer, data, draftReady) }
            )
        }
    } else {
        // The scroll state lives inside the list branch, so opening the form and coming back
        // resets the scroll position.
        val list = rememberLazyListState()
        LazyColumn(
            Modifier.fillMaxSize(),
            list,
            PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            tireStorageItems(
                sets,
                onBack,
                scope,
                ownerScope,
                api,
                bearer,
                branch,
                cache,
                busy,
                owner,
                data,
                draft,
                outbox,
                draftReady,
                intake,
                context,
                selected,
                message,
                media
            )
        }
    }

    selected.value?.let { storage ->
        val labels = data.value?.getAsJsonObject("status_labels")
        // Maps the status code through the server's status_labels. A missing or blank label falls
        // back to the raw code, so the status "stored" with no label shows as "stored".
        val status = labels?.text(storage.text("status"))?.ifBlank { null } ?: storage.text("status")
        TireStorageCard(
            storage,
            status,
            { selected.value = null },
            {
                // Requests the contract PDF through the private-media viewer. A blank contract
                // number falls back to a fixed file name.
                media.value = PrivateMedia(
                    "tire-storage",
                    mapOf(
                        "export" to "contract",
                        "format" to "pdf",
                        "contract_id" to storage.text("contract_id")
                    ),
                    "Договор ${storage.text("contract_no")}",
                    "${storage.text("contract_no").ifBlank { "acme-tire-contract" }}.pdf"
                )
            }
        )
    }
    media.value?.let {
        // The preview is drawn over the rest of the screen and clears itself through its close
        // callback.
        NativePrivateMedia(api, bearer, branch, it) { media.value = null }
    }
}

/**
 * Cache key under which the intake draft is saved and restored.
 */
private const val TIRE_DRAFT_KEY = "intake-draft"

// Restores the cached screen, draft and journal snapshot when the owner changes, then refreshes
// the screen from the server and caches it.
internal suspend fun load(
    ownerKey: String,
    api: MobileApi,
    screenId: String,
    branch: Long,
    loading: MutableState<Boolean>,
    currentOwner: MutableState<String>,
    cache: NativeCache,
    screen: MutableState<JsonObject?>,
    draft: MutableState<TireIntakeDraft>,
    snapshot: MutableState<NativeJournalSnapshot>,
    ready: MutableState<Boolean>,
    message: MutableState<String>,
) {
    loading.value = true
    try {
        // The cache is restored only when the owner key changes. Later calls, such as the outbox
        // watcher's reload, go straight to the network and leave the in-memory draft untouched.
        if (currentOwner.value != ownerKey) {
            currentOwner.value = ownerKey
            val cached = withContext(Dispatchers.IO) {
                val cachedScreen = cache.get("screen", JsonObject::class.java)
                val cachedDraft = cache.get(TIRE_DRAFT_KEY, TireIntakeDraft::class.java)
                    ?: TireIntakeDraft()
                // The journal snapshot is read for currentOwner.value, which was set to ownerKey
                // just above.
                Triple(cachedScreen, cachedDraft, cache.snapshot(currentOwner.value, branch))
            }
            screen.value = cached.first
            draft.value = cached.second
            snapshot.value = cached.third
            // Set only after the restored draft is in place, so autosave starts from the cached
            // draft and not from the empty default.
            ready.value = true
        }
        val remote = api.nativeScreen(screenId, branch, "tire-storage")
        // A response whose ok is not "true" throws with the server's error text and is handled as
        // a connection failure below.
        check(remote.text("ok") == "true") { remote.text("error") }
        screen.value = remote
        withContext(Dispatchers.IO) { cache.put("screen", remote) }
        message.value = ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val recognizedHttp = error is HttpException &&
            error.code() in setOf(401, 403)
        if (recognizedHttp) {
            // Losing access drops the screen and stops autosave until a later load restores the
            // draft again.
            screen.value = null
            ready.value = false
            message.value = "Нет доступа. Выполните вход заново."
        } else {
            // The message depends on whether a cached or earlier screen is still on display.
            message.value = if (screen.value != null) {
                "Нет связи. Показана сохранённая копия."
            } else {
                "Для первой загрузки нужен интернет."
            }
        }
    } finally {
        loading.value = false
    }
}

// Tire intake form: client and vehicle, tire kit, storage conditions, then the submit check.
@Composable
private fun TireIntakeForm(data: JsonObject?, draft: TireIntakeDraft, change: (TireIntakeDraft) -> Unit, busy: Boolean, submit: () -> Unit) {
    val contract = data?.getAsJsonObject("company_contract_readiness")
    // Intake is blocked until the server reports the company's contract details as ready. The form
    // then lists the missing items and returns before any field is drawn.
    if (contract?.text("ready") != "true") {
        Heading("Реквизиты для договора"); Note("Перед приёмом шин заполните реквизиты компании в веб-кабинете и обновите экран. Договор оформляется с данными обеих сторон."); contract?.getAsJsonArray("missing")?.forEach { Text("• ${it.asString}") }
        return
    }
    val makes = data?.rows("makes") ?: emptyList()
    val models = data?.rows("models") ?: emptyList()
    val vehicleTypes = data?.rows("vehicle_types") ?: emptyList()
    val sizes = data?.rows("tire_sizes") ?: emptyList()
    Panel {
        Heading("1 · Клиент и автомобиль")
        PhoneField("Телефон", draft.phone) { change(draft.copy(phone = it)) }
        Field("Имя клиента", draft.customerName) { change(draft.copy(customerName = it)) }
        // Keeps digits only and at most 12 of them. For example, 13 typed digits mixed with spaces
        // and dashes are cut to the first 12.
        Field("ИИН · 12 цифр", draft.iin) { change(draft.copy(iin = it.filter(Char::isDigit).take(12))) }
        Picker("Документ", if (draft.identityDocumentType == "passport") "Паспорт" else "Удостоверение личности", listOf("identity_card" to "Удостоверение личности", "passport" to "Паспорт")) { change(draft.copy(identityDocumentType = it)) }
        Field("Номер документа", draft.identityDocumentNumber) { change(draft.copy(identityDocumentNumber = it.take(50))) }
        Field("Дата выдачи · ГГГГ-ММ-ДД", draft.identityIssuedAt) { change(draft.copy(identityIssuedAt = it)) }
        Field("Действителен до · ГГГГ-ММ-ДД", draft.identityExpiresAt) { change(draft.copy(identityExpiresAt = it)) }
        Field("Кем выдан", draft.identityIssuedBy) { change(draft.copy(identityIssuedBy = it.take(255))) }
        Field("Адрес проживания", draft.residenceAddress) { change(draft.copy(residenceAddress = it.take(500))) }
        SettingsCheck("Клиент согласен на оформление электронного договора", draft.identityConsent) { change(draft.copy(identityConsent = it)) }
        // Adapts the string ids of the draft to the Long ids of NativeDraft and back. A blank or
        // non-numeric id becomes 0 on the way in, and 0 becomes an empty string on the way out, so
        // an unchosen make stays blank.
        TireVehicleFields(tireVehicleCatalog(data ?: JsonObject()), TireDraft(client = NativeDraft(plate = draft.plate, kind = draft.plateKind, make = draft.makeId.toLongOrNull() ?: 0L, model = draft.modelId.toLongOrNull() ?: 0L, type = draft.vehicleTypeId.toLongOrNull() ?: 0L, makeText = draft.customMake, modelText = draft.customModel), plateFormat = draft.plateFormat, plateCountry = draft.plateCountry, nonstandard = draft.nonstandard, customVehicle = draft.customVehicle)) { updated -> change(draft.copy(plateKind = updated.client.kind, plate = updated.client.plate, plateFormat = tirePlateFormat(updated), plateCountry = updated.plateCountry, nonstandard = updated.nonstandard, customVehicle = updated.customVehicle, customMake = updated.client.makeText, customModel = updated.client.modelText, makeId = updated.client.make.takeIf { it > 0 }?.toString().orEmpty(), modelId = updated.client.model.takeIf { it > 0 }?.toString().orEmpty(), vehicleTypeId = updated.client.type.takeIf { it > 0 }?.toString().orEmpty())) }
    }
    Panel {
        Heading("2 · Комплект шин")
        // Any season value other than summer, all_season or other, including blank, displays as
        // winter.
        Picker("Сезон", when (draft.season) { "summer" -> "Летние"; "all_season" -> "Всесезонные"; "other" -> "Другие"; else -> "Зимние" }, listOf("winter" to "Зимние", "summer" to "Летние", "all_season" to "Всесезонные", "other" to "Другие")) { change(draft.copy(season = it)) }
        Picker("Комплект", if (draft.wheelSetType == "with_rims") "Колёса в сборе" else "Шины без дисков", listOf("tires_only" to "Шины без дисков", "with_rims" to "Колёса в сборе")) { change(draft.copy(wheelSetType = it)) }
        Field("Марка шин", draft.brand) { change(draft.copy(brand = it)) }
        Field("Модель шин", draft.tireModel) { change(draft.copy(tireModel = it)) }
        val selectedSize = sizes.firstOrNull { it.text("id") == draft.tireSizeId }
        // Picking a size copies that size's storage price into the draft unless the catalog price
        // is blank. The picked id always comes from sizes, so first finds a row.
        Picker("Размер", selectedSize?.text("size_label") ?: "Выберите", sizes.map { it.text("id") to it.text("size_label") }) { id -> val row = sizes.first { it.text("id") == id }; change(draft.copy(tireSizeId = id, storagePrice = row.text("storage_price").ifBlank { draft.storagePrice })) }
        // Only one digit is kept. The submit check then limits the quantity to 1 through 8, so 0
        // and 9 are rejected.
        Field("Количество", draft.quantity) { change(draft.copy(quantity = it.filter(Char::isDigit).take(1))) }
    }
    Panel {
        Heading("3 · Условия хранения")
        Field("Ячейка / место хранения", draft.location) { change(draft.copy(location = it)) }
        Field("Дата приёмки ГГГГ-ММ-ДД", draft.receivedAt) { change(draft.copy(receivedAt = it)) }
        Field("Хранить до ГГГГ-ММ-ДД", draft.storageUntil) { change(draft.copy(storageUntil = it)) }
        // Digits only, so separators or a decimal point are dropped. A price of 0 still fails
        // validation.
        Field("Стоимость хранения, ₸", draft.storagePrice) { change(draft.copy(storagePrice = it.filter(Char::isDigit))) }
        Field("Оценочная стоимость комплекта, ₸", draft.estimatedValue) { change(draft.copy(estimatedValue = it.filter(Char::isDigit))) }
        Field("Состояние при приёмке", draft.condition) { change(draft.copy(condition = it.take(500))) }
        Field("Комментарий", draft.notes) { change(draft.copy(notes = it.take(500))) }
        TireEvidencePhoto(draft.photoPath) { change(draft.copy(photoPath = it)) }
    }
    // A custom vehicle needs both make and model text. Otherwise a catalog model id is required.
    val customVehicleReady = draft.customMake.isNotBlank() && draft.customModel.isNotBlank()
    val validIntake = draft.customerName.isNotBlank() &&
        NativeTireRules.validPhone(draft.phone) &&
        draft.iin.length == 12 &&
        draft.identityDocumentNumber.isNotBlank() &&
        draft.identityIssuedBy.isNotBlank() &&
        draft.residenceAddress.isNotBlank() &&
        draft.identityConsent &&
        NativeTireRules.plateError(
            draft.plateFormat,
            draft.plate,
            draft.plateCountry,
            draft.nonstandard,
        ) == null &&
        (if (draft.customVehicle) customVehicleReady else draft.modelId.isNotBlank()) &&
        draft.vehicleTypeId.isNotBlank() &&
        draft.tireSizeId.isNotBlank() &&
        draft.quantity.toIntOrNull() in 1..8 &&
        draft.location.isNotBlank() &&
        draft.storagePrice.toLongOrNull()?.let { it > 0 } == true &&
        runCatching {
            // All four dates must be ISO year-month-day with two-digit month and day. The first
            // one that fails to parse makes runCatching fail, so a single bad date blocks
            // submission.
            LocalDate.parse(draft.identityIssuedAt)
            LocalDate.parse(draft.identityExpiresAt)
            LocalDate.parse(draft.receivedAt)
            LocalDate.parse(draft.storageUntil)
        }.isSuccess &&
        draft.photoPath.isNotBlank()
    // Submission needs a valid draft and no running load.
    Button(submit, Modifier.fillMaxWidth().height(56.dp), enabled = validIntake && !busy) { Text("Оформить приёмку") }
    // Shown whenever any check above fails, without naming which one.
    if (!validIntake) Note("Заполните клиента, автомобиль, комплект, срок, стоимость, ячейку и обязательную фотографию.")
}

// Setters for the tire screens' remembered state.
private fun setHomeText(state: MutableState<String>, value: String) { state.value = value }

private fun setHomeObject(state: MutableState<JsonObject?>, obj: JsonObject?) { state.value = obj }

private fun setStorageObject(state: MutableState<JsonObject?>, obj: JsonObject?) { state.value = obj }

private fun setStorageText(state: MutableState<String>, value: String) { state.value = value }

private fun setStorageStatus(state: MutableState<String?>, value: String?) { state.value = value }

private fun setStorageJournal(state: MutableState<NativeJournalSnapshot?>, snapshot: NativeJournalSnapshot?) { state.value = snapshot }

internal fun setStorageMedia(state: MutableState<PrivateMedia?>, media: PrivateMedia?) { state.value = media }

internal fun setStorageRecord(state: MutableState<JsonObject?>, obj: JsonObject?) { state.value = obj }

/**
 * Each form edit replaces the whole draft object. The new value restarts the debounced autosave
 * effect.
 */
private fun setIntakeDraft(state: MutableState<TireIntakeDraft>, draft: TireIntakeDraft) { state.value = draft }

// A row's numeric id; a missing or non-numeric id reads as 0.
private fun JsonObject.id(): Long = text("id").toLongOrNull() ?: 0L

// The list: its header (NativeTireStorageItemContent) and one panel per stored set.
private fun LazyListScope.tireStorageItems(
    sets: List<JsonObject>, onBack: () -> Unit, scope: CoroutineScope, ownerScope: String, api: MobileApi, bearer: String, branch: Long,
    cache: NativeCache, busy: MutableState<Boolean>, owner: MutableState<String>, data: MutableState<JsonObject?>, draft: MutableState<TireIntakeDraft>,
    outbox: MutableState<NativeJournalSnapshot>, draftReady: MutableState<Boolean>, intake: MutableState<Boolean>, context: Context,
    selected: MutableState<JsonObject?>, message: MutableState<String>, media: MutableState<PrivateMedia?>,
) {
    // Built once per list build and used for every set row.
    val row = NativeTireStorageItemContent(sets, scope, cache, owner, branch, outbox, context, ownerScope, data, draft, draftReady, api, bearer, busy, message, selected, media)
    // Passes the sets to the other tireStorageItems overload with a header, a row renderer and an
    // empty-list note. The row index comes from indexOf, which compares Gson objects by content,
    // so two identical sets resolve to the first one's index.
    tireStorageItems(
        sets,
        { NativeTireStorageItemContent(onBack, scope, owner, ownerScope, cache, branch, data, draft, outbox, draftReady, api, bearer, intake, busy, message) },
        { row(this, sets.indexOf(it)) },
        { Note("Комплектов на хранении нет.") },
    )
}
