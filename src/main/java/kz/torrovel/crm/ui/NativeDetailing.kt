package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

@Composable
fun NativeDetailing(
    api: MobileApi,
    bearer: String,
    branch: Long,
    onBack: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // State keyed on branch resets when the branch changes. Busy, tab and message keep their
    // values.
    val cache = remember(branch) { mutableStateOf<NativeCache?>(null) }
    val busy = remember { mutableStateOf(false) }
    val origin = remember { mutableStateOf("") }
    val draft = remember(branch) { mutableStateOf(DetailingDraft()) }
    val selectedTab = remember { mutableStateOf("orders") }
    val data = remember(branch) { mutableStateOf<JsonObject?>(null) }
    val message = remember { mutableStateOf<String?>("") }
    val queue = remember(branch) { mutableStateOf(NativeJournalSnapshot.EMPTY) }
    val draftHydrated = remember(branch) { mutableStateOf(false) }

    // The stored draft is applied before draftHydrated is set, so the save effect cannot
    // overwrite it with an empty DetailingDraft. origin is the journal's owner key.
    suspend fun load() {
        loadDetailing(ctx, branch, api, bearer, busy, cache, origin, draft, data, queue, draftHydrated, message)
    }

    // Each command is saved in the phone's journal, sent right away and followed by a reload
    // (enqueue); its message or error is shown above the tabs.
    fun call(command: suspend () -> Unit) {
        scope.launch { command() }
    }

    // Polls the journal and reloads once a pending detailing command has been accepted.
    suspend fun loadJournal() {
        val active = cache.value ?: return
        var old = emptySet<String>()
        while (true) {
            delay(2000)
            val snapshot = withContext(Dispatchers.IO) { active.snapshot(origin.value, branch) }
            val now = snapshot.entries.filter { it.journal.entity.startsWith("detailing:") && it.state == "pending" }.map { it.journal.id }.toSet()
            // Reloads only when an id that was pending in the previous poll has left the pending
            // set and now shows as accepted. The first poll starts from an empty set, so it never
            // reloads.
            if (old.minus(now).any { id -> snapshot.entries.any { it.journal.id == id && it.state == "accepted" } })
                load()
            old = now
            // Assigns only on change, so an unchanged snapshot triggers no state update.
            if (snapshot != queue.value) queue.value = snapshot
        }
    }

    suspend fun saveDraft() {
        delay(200)
        cache.value?.let {
            withContext(Dispatchers.IO) {
                saveDraft(it, draft)
            }
        }
    }

    LaunchedEffect(branch) { load() }
    // Keyed on the cache, so polling starts once load sets it and restarts whenever it is
    // replaced.
    LaunchedEffect(cache.value) { loadJournal() }
    // Restarts on every draft edit, which cancels the 200 ms delay in saveDraft, so only an edit
    // left unchanged for 200 ms is written.
    LaunchedEffect(draft.value, draftHydrated.value) {
        if (draftHydrated.value) saveDraft()
    }
    BackHandler { goBack(onBack, selectedTab) }
    val pending = queue.value.entries.count { it.journal.entity.startsWith("detailing:") && it.state == "pending" }

    // No scroll of its own: the workspace shows the screen in its LazyColumn, which scrolls it.
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        TextButton(onClick = { goBack(onBack, selectedTab) }) { Text("Детейлинг") }
        Heading("Детейлинг")
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf("orders" to "Заказы", "new" to "＋ Заказ", "services" to "Услуги", "stock" to "Склад", "settings" to "Настройки").forEach { (id, label) ->
                TextButton(enabled = selectedTab.value != id, onClick = { selectedTab.value = id }) { Text(label) }
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        message.value?.takeIf { it.isNotBlank() }?.let { Note(it) }
        if (pending > 0) Note("Ожидают отправки: $pending")
        val content = data.value
        if (content == null) {
            Button(enabled = !busy.value, onClick = { scope.launch { load() } }) { Text("Обновить") }
        } else when (selectedTab.value) {
            // createDetailing resets the draft and returns to the orders tab once the order is saved.
            "new" -> DetailingNewOrder(content, draft.value, { draft.value = it }, { fields ->
                call { createDetailing(fields + ("action" to "create_order"), draft, busy, cache, branch, origin, message, queue, ctx, api, bearer, data, draftHydrated, selectedTab) }
            })
            "services" -> DetailingServices(content, busy.value) { entity, fields ->
                call { addService(entity, fields, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }
            "stock" -> DetailingStock(content, busy.value) { entity, label, fields ->
                call { enqueueDetailing(entity, label, fields, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }
            "settings" -> DetailingSettings(content, busy.value) { fields ->
                call { enqueueDetailingSettings(fields, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }
            else -> DetailingOrders(content, busy.value, { orderId, status, actual ->
                call { enqueueDetailingStatusChange(orderId, status, actual, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            }, { orderId, amount, method ->
                call { recordPayment(orderId, amount, method, busy, cache, branch, origin, message, queue, ctx, api, bearer, draft, data, draftHydrated) }
            })
        }
    }
}

private fun goBack(onBack: () -> Unit, selectedTab: MutableState<String>) {
    // Back first returns to the orders tab and leaves the screen only from there.
    if (selectedTab.value != "orders") selectedTab.value = "orders" else onBack()
}
