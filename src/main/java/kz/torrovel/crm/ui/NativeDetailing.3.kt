/*
 * Loads and exposes the data behind the detailing screen. A composable keeps one remembered holder
 * per value, reloads when its keys change, and returns a DetailingUiState passed through
 * applyNativeUiState. loadNativeDetailing first resolves the user's token as the cache owner. It
 * reads the device cache when offline(context) is true and has data, and otherwise fetches the
 * "detailing" payload and mirrors it into that cache. enqueue needs a cache from an earlier load:
 * it stores the operation on the device, attempts an outbox flush and then reloads.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeOutboxSync

/**
 * title carries each tab's Russian label text.
 */
enum class DetailingTab(val title: String) {
    Services("Услуги"),
    Defects("Дефекты"),
    Bookings("Запись"),
    Finance("Касса"),
    Team("Кто работает"),
    Memory("Память"),
    Signals("Сигналы"),
    AI("AI")
}

enum class DetailingFormMode {
    Service,
    Defect
}

/**
 * Read-only picture of the screen, rebuilt by NativeDetailing on every recomposition; the defaults
 * let an unloaded module show as empty lists and objects.
 */
data class DetailingUiState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val activeTab: DetailingTab = DetailingTab.Services,
    val message: String = "",
    val error: String = "",
    val storage: String = "",
    val jGrid: JsonObject = JsonObject(),
    val close: JsonObject = JsonObject(),
    val clients: JsonArray = JsonArray(),
    val staff: JsonArray = JsonArray(),
    val catalog: JsonArray = JsonArray(),
    val queue: JsonArray = JsonArray(),
    val defects: JsonArray = JsonArray(),
    val bookings: JsonArray = JsonArray(),
    val memory: JsonArray = JsonArray(),
    val messages: JsonArray = JsonArray(),
    val payments: JsonArray = JsonArray()
)

@Composable
fun NativeDetailing(
    context: Context,
    branch: Long,
    api: MobileApi,
    key: String,
    refreshKey: Int,
    detailingRefreshKey: Int,
    offline: Boolean,
    onClientMutated: () -> Unit
): DetailingUiState {
    /**
     * The holders are remembered without keys, so changing branch keeps old values until a
     * successful load overwrites them.
     */
    val loading = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val active = remember { mutableStateOf(DetailingTab.Services) }
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val storage = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf(DetailingDraft()) }
    val jGrid = remember { mutableStateOf(JsonObject()) }
    val close = remember { mutableStateOf(JsonObject()) }
    val clients = remember { mutableStateOf(JsonArray()) }
    val staff = remember { mutableStateOf(JsonArray()) }
    val catalog = remember { mutableStateOf(JsonArray()) }
    val queue = remember { mutableStateOf(JsonArray()) }
    val defects = remember { mutableStateOf(JsonArray()) }
    val bookings = remember { mutableStateOf(JsonArray()) }
    val memory = remember { mutableStateOf(JsonArray()) }
    val messages = remember { mutableStateOf(JsonArray()) }
    val payments = remember { mutableStateOf(JsonArray()) }
    /**
     * cache stays null until the first load has resolved a token, and enqueue refuses to run
     * before that.
     */
    val cache = remember { mutableStateOf<NativeCache?>(null) }
    /**
     * owner holds the Firebase user token and is the owner passed to the cache and snapshot calls.
     */
    val owner = remember { mutableStateOf("") }
    val snapshot = remember { mutableStateOf(NativeJournalSnapshot()) }
    /**
     * offlineMode becomes true when a load is served from the device cache or the offline flag is
     * copied in; it gates reloads in the LaunchedEffect below.
     */
    val offlineMode = remember { mutableStateOf(false) }

    // Saves the operation locally, tries to send it right away and reloads the module
    suspend fun enqueue(entity: String, label: String, fields: Map<String, String>): Boolean {
        // Returns true only when the operation was stored, not marked rejected and the module was
        // reloaded; otherwise returns false with the reason in error.
        busy.value = true
        try {
            // Without a cache, checkNotNull throws IllegalStateException, and the generic catch
            // below shows its message as the error.
            val c = checkNotNull(cache.value) { "Сначала загрузите модуль" }
            // The returned id is used after the flush to find this operation's journal entry.
            val id = withContext(Dispatchers.IO) {
                c.saveApiOperation(owner.value, branch, "detailing", label, entity, fields)
            }
            // This notice is visible only while the flush runs, because the rejection branch or
            // the reload below replaces error.
            error.value = "Сохранено на телефоне. Отправка выполняется автоматически."
            // The snapshot is read before sending, so the journal already includes the new
            // operation while the flush may still be running.
            snapshot.value = withContext(Dispatchers.IO) { c.snapshot(owner.value, branch) }
            try {
                withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation stops the coroutine instead of being swallowed by
                // the catch-all.
                throw e
            } catch (_: Exception) {
                // A failed send is not an error here: the operation is already saved on the device
            }
            // The snapshot is read again so the entry's state reflects what the flush did.
            snapshot.value = withContext(Dispatchers.IO) { c.snapshot(owner.value, branch) }
            // If no entry has this id, entry is null and the operation is treated as accepted.
            val entry = snapshot.value.entries.firstOrNull { it.journal.id == id }
            if (entry?.state == "rejected") {
                // A rejected entry with no recorded error leaves error empty.
                error.value = snapshot.value.errors[id] ?: ""
                return false
            }
            // busy is passed as the loading flag, so this reload shows as busy rather than
            // loading.
            loadNativeDetailing(
                context,
                branch,
                api,
                key,
                busy,
                cache,
                owner,
                draft,
                jGrid,
                close,
                clients,
                staff,
                catalog,
                queue,
                defects,
                bookings,
                memory,
                messages,
                payments,
                snapshot,
                offlineMode,
                error,
                storage
            )
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Не удалось сохранить операцию"
            return false
        } finally {
            // This runs on every exit, including cancellation, which leaves busy false even though
            // the reload above already reset it.
            busy.value = false
        }
    }

    /**
     * The effect restarts, cancelling any running load, whenever the branch, either refresh key or
     * the offline flag changes.
     */
    LaunchedEffect(branch, refreshKey, detailingRefreshKey, offline) {
        // Until offline mode is on, the flag is copied in and the journal snapshot is read with an
        // empty owner, because no token is known yet.
        if (!offlineMode.value) {
            offlineMode.value = offline
            snapshot.value = withContext(Dispatchers.IO) {
                NativeStore.getInstance(context).snapshot("", branch)
            }
        }
        // Once offlineMode is true the flag is no longer copied, so a restart with offline false
        // returns here without loading. For example, a cache-served load sets offlineMode, offline
        // then turns false, and nothing reloads.
        if (offlineMode.value && !offline) return@LaunchedEffect

        loadNativeDetailing(
            context,
            branch,
            api,
            key,
            loading,
            cache,
            owner,
            draft,
            jGrid,
            close,
            clients,
            staff,
            catalog,
            queue,
            defects,
            bookings,
            memory,
            messages,
            payments,
            snapshot,
            offlineMode,
            error,
            storage
        )
    }

    /**
     * The two refresh keys reach applyNativeUiState as their sum, together with the mutable
     * holders.
     */
    return DetailingUiState(
        loading = loading.value,
        busy = busy.value,
        activeTab = active.value,
        message = message.value,
        error = error.value,
        storage = storage.value,
        jGrid = jGrid.value,
        close = close.value,
        clients = clients.value,
        staff = staff.value,
        catalog = catalog.value,
        queue = queue.value,
        defects = defects.value,
        bookings = bookings.value,
        memory = memory.value,
        messages = messages.value,
        payments = payments.value
    ).applyNativeUiState(
        context,
        branch,
        api,
        key,
        busy,
        active,
        message,
        error,
        draft,
        cache,
        owner,
        queue,
        catalog,
        messages,
        payments,
        bookings,
        memory,
        jGrid,
        close,
        refreshKey + detailingRefreshKey,
        onClientMutated,
        snapshot
    )
}

/**
 * Fills the holders from the device cache or from the server and writes them only on a successful
 * branch, so a failure keeps the earlier data.
 */
private suspend fun loadNativeDetailing(
    context: Context,
    branch: Long,
    api: MobileApi,
    key: String,
    loading: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    owner: MutableState<String>,
    draft: MutableState<DetailingDraft>,
    jGrid: MutableState<JsonObject>,
    close: MutableState<JsonObject>,
    clients: MutableState<JsonArray>,
    staff: MutableState<JsonArray>,
    catalog: MutableState<JsonArray>,
    queue: MutableState<JsonArray>,
    defects: MutableState<JsonArray>,
    bookings: MutableState<JsonArray>,
    memory: MutableState<JsonArray>,
    messages: MutableState<JsonArray>,
    payments: MutableState<JsonArray>,
    snapshot: MutableState<NativeJournalSnapshot>,
    offlineMode: MutableState<Boolean>,
    error: MutableState<String>,
    storage: MutableState<String>
) {
    loading.value = true
    // A cancelled load leaves loading as it is, because the finally block checks this flag.
    var cancelled = false
    try {
        withContext(Dispatchers.IO) {
            // The token becomes the owner, and the cache is requested for that token and branch.
            val token = awaitFirebaseUserToken(false)
            owner.value = token
            cache.value = NativeStore.getInstance(context).cache(token, branch)
        }

        var loadedOffline = false
        // When offline, the owner's device cache is tried first; if it has nothing loaded, control
        // falls through to the network request.
        if (offline(context)) {
            val cached = withContext(Dispatchers.IO) { cache(context, branch, owner.value) }
            if (cached.loaded) {
                applyNativeDetailing(
                    cached,
                    snapshot,
                    jGrid,
                    close,
                    clients,
                    staff,
                    catalog,
                    queue,
                    defects,
                    bookings,
                    memory,
                    messages,
                    payments
                )
                // Every successful load discards the current draft.
                draft.value = DetailingDraft()
                storage.value = cached.storage
                offlineMode.value = true
                error.value = ""
                loadedOffline = true
            }
        }

        if (!loadedOffline) {
            val response = withContext(Dispatchers.IO) { api.payload(key, "detailing") }
            // unauthorized is checked before ok, so such a response always gets the sign-in
            // message.
            if (response.unauthorized) {
                error.value = "Войдите в аккаунт"
            } else if (!response.ok) {
                error.value = response.message.ifBlank { "Не удалось загрузить модуль" }
            } else {
                error.value = ""
                offlineMode.value = false
                // The response is written to the device cache first, and the holders are filled
                // from that mirrored copy, the same way as in the offline branch.
                val mirrored = withContext(Dispatchers.IO) { mirror(context, branch, owner.value, response) }
                applyNativeDetailing(
                    mirrored,
                    snapshot,
                    jGrid,
                    close,
                    clients,
                    staff,
                    catalog,
                    queue,
                    defects,
                    bookings,
                    memory,
                    messages,
                    payments
                )
                // This replaces the cache from the token step with the mirrored one that enqueue
                // uses.
                cache.value = mirrored
                draft.value = DetailingDraft()
                storage.value = response.root["storage"].str()
            }
        }
    } catch (e: CancellationException) {
        cancelled = true
        throw e
    } catch (_: Exception) {
        // offline(context) is checked again at failure time and picks between the
        // not-yet-on-this-device message and the no-connection message.
        error.value = if (offline(context)) "Модуль пока не был загружен на это устройство" else "Нет связи"
    } finally {
        if (!cancelled) loading.value = false
    }
}
