/*
 * Builds the new-request page from its step pieces and holds the lookup that fills the draft from
 * the client database. A phone or plate edit sets lookupInput, and an effect keyed on it waits 400
 * ms, then lookupClient queries the server. lookupClient caches the reply, falls back to the saved
 * answer when the call fails, and merges the client and car into requestDraft. All steps share
 * requestDraft, which is written to the cache after each change, while toggle keeps at most one
 * wash package. Demo mode skips lookups.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.AdminService
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.DemoOrder
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.MobileConfigResponse
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeDemo
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeLookup
import kz.torrovel.crm.data.NativeRules
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WorkspaceItem

// Page.REQUEST, the new wash request: client, vehicle, services, extras and the summary with the
// submit button, joined from their step pieces; the draft is kept on the phone as it is typed.

/** Takes a vehicle of the found client into the draft. */
internal fun choose(response: RequestFormResponse, draftState: MutableState<NativeDraft>, lookupState: MutableState<String>, candidate: JsonObject) {
    // NativeLookup.vehicle merges the chosen car into the draft using the catalog response.
    draftState.value = NativeLookup.vehicle(draftState.value, candidate, response)
    lookupState.value = "Автомобиль клиента подставлен"
}

internal fun resolveCustomerName(candidate: JsonObject): String = NativeLookup.text(candidate, "customer_name")

internal fun resolveCustomerPhone(candidate: JsonObject): String = NativeLookup.text(candidate, "phone")

internal fun resolveVehicleVin(candidate: JsonObject, draft: NativeDraft): String = NativeLookup.text(candidate, "vin")

/**
 * Looks the client up by phone or plate (client-lookup.php; the phone's saved answer when offline) and
 * merges what is found into the draft: the client, then the car the server matched or the only one;
 * several cars are offered to choose from. A plate that belongs to a client other than the phone typed
 * is shown as a conflict and changes nothing.
 */
private suspend fun lookupClient(
    api: MobileApi, bearer: String, branch: Long, cache: NativeCache, form: RequestFormResponse, by: String, value: String,
    draftState: MutableState<NativeDraft>, candidatesState: MutableState<List<JsonObject>>, conflictState: MutableState<Boolean>, lookupState: MutableState<String>,
) {
    // The plate kind goes into both the request and the cache key, so answers for different kinds
    // are kept apart.
    val kind = draftState.value.kind
    // The key read back when the server call fails.
    val key = "lookup:" + NativeLookup.key(by, value, kind)
    val found = try {
        // Only the field named by `by` is sent; the other goes as an empty string.
        api.lookup(bearer, branch, phone = if (by == "phone") value else "", plate = if (by == "plate") value else "", kind = kind).also { all ->
            withContext(Dispatchers.IO) {
                // Cache writes run on the IO dispatcher, and a plate answer is stored with its
                // automatic car or an empty object.
                if (by == "phone") cachePhoneLookup(cache, value, all) else cachePlateLookup(cache, value, NativeLookup.automatic(all) ?: JsonObject(), all)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Any other failure falls back to the saved answer; with none saved the result is null and
        // the function returns, leaving the draft untouched.
        withContext(Dispatchers.IO) { cache.get(key, JsonObject::class.java) }
    } ?: return
    if (found.get("found")?.asBoolean != true) return
    val customer = found.getAsJsonObject("customer") ?: return
    val draft = draftState.value
    // Comparing the last ten digits makes "+7 701 123 45 67" and "87011234567" both "7011234567".
    val typedPhone = draft.phone.filter { it.isDigit() }.takeLast(10)
    // A conflict is raised only on a plate lookup while a full ten-digit phone is typed; the draft
    // is left as it is.
    if (by == "plate" && typedPhone.length == 10 && NativeLookup.text(customer, "phone").filter { it.isDigit() }.takeLast(10) != typedPhone) {
        conflictState.value = true
        lookupState.value = "Госномер закреплён за другим клиентом: ${NativeLookup.text(customer, "full_name")}"
        return
    }
    // Each car is copied and given the customer's name and phone for the candidate buttons,
    // leaving the found object unchanged.
    val cars = NativeLookup.vehicles(found).map { car ->
        car.deepCopy().apply { addProperty("customer_name", NativeLookup.text(customer, "full_name")); addProperty("phone", NativeLookup.text(customer, "phone")) }
    }
    var next = NativeLookup.customer(draft, found)
    // A car is taken only when the server's automatic match has an id equal to one of the listed
    // cars.
    val car = NativeLookup.automatic(found)?.let { NativeLookup.id(it, "id") }?.let { id -> cars.firstOrNull { NativeLookup.id(it, "id") == id } }
    // Without a matched car, a plate lookup puts the typed plate and kind back over what the
    // customer merge produced.
    if (car != null) next = NativeLookup.vehicle(next, car, form) else if (by == "plate") next = next.copy(plate = draft.plate, kind = draft.kind)
    draftState.value = next
    // Candidates are offered only when no car was taken and there are at least two.
    candidatesState.value = if (car == null && cars.size > 1) cars else emptyList()
    conflictState.value = false
    // For example "Клиент найден: Иванов · автомобиль подставлен" when a car was filled in.
    lookupState.value = "Клиент найден: ${NativeLookup.text(customer, "full_name")}" + if (car != null) " · автомобиль подставлен" else ""
}

/** The label of a plate kind button. */
@Composable
internal fun RowScope.KindLabel(label: String) = Text(label, maxLines = 1)

@Composable
internal fun LazyItemScope.NativeRequest(
    scope: CoroutineScope, api: MobileApi, bearer: String, owner: String, demo: Boolean, branch: ApiBranch?, branchId: MutableLongState, cache: NativeCache,
    catalog: MutableState<RequestFormResponse?>, requestDraft: MutableState<NativeDraft>, bays: MutableState<List<WorkspaceItem>>,
    orders: MutableState<List<WorkspaceItem>>, offline: MutableState<Boolean>, journalSnapshot: MutableState<NativeJournalSnapshot>,
    journalTick: MutableIntState, reloadMutex: Mutex, message: MutableState<String>, page: MutableState<Page>, history: MutableState<List<Page>>,
) {
    val response = catalog.value
    // Outside demo a branch is required as well as the catalog; otherwise only the note is shown.
    if (response == null || (branch == null && !demo)) {
        Note("Справочник услуг ещё не загружен. Обновите данные на главной.")
        return
    }
    val context = LocalContext.current
    val lookupInput = remember { mutableStateOf<Pair<String, String>?>(null) }
    val candidates = remember { mutableStateOf(emptyList<JsonObject>()) }
    val conflict = remember { mutableStateOf(false) }
    val lookup = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val entry = remember { mutableStateOf("") }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val editingId = remember { mutableStateOf<String?>(null) }
    // Demo orders come from the phone's cache, or NativeDemo.initial when none are saved.
    val demoOrders = remember { mutableStateOf(cache.get("demo-orders", Array<DemoOrder>::class.java)?.toList() ?: NativeDemo.initial) }
    // Keyed on the draft value, so each edit restarts the effect.
    LaunchedEffect(requestDraft.value) { saveDraftAfterDelay({ withContext(Dispatchers.IO) { cache.put(it) } }, requestDraft, error) }
    LaunchedEffect(lookupInput.value) {
        // A null input means the lookup was cleared, for example after a candidate was chosen.
        val (by, value) = lookupInput.value ?: return@LaunchedEffect
        if (demo || !NativeLookup.ready(by, value, requestDraft.value.kind)) return@LaunchedEffect
        // Typing restarts this effect, so only the value the user stopped at is looked up.
        delay(400)
        lookupClient(api, bearer, branchId.longValue, cache, response, by, value, requestDraft, candidates, conflict, lookup)
    }
    val draft = requestDraft.value
    // The photo and voice recognition follow the AI switches in MENU (config features, saved on the phone).
    val recognition = remember(branchId.longValue) { cache.get("config", MobileConfigResponse::class.java)?.features.orEmpty() }
    // Built on every composition from the journal entries still pending.
    val onCreate = NativeWorkspaceDraftSave(
        demo, catalog, demoOrders, cache, scope, journalSnapshot.value.entries.filter { it.state == "pending" }.map { it.journal }.toMutableList(),
        editingId, message, owner, branchId, journalTick, context, reloadMutex, branch, api, bearer, bays, orders, offline, requestDraft, page, history,
    )
    // Chosen [p1, s5] with package p2 tapped gives [s5, p2]; tapping s5 again gives [p2].
    fun toggle(service: AdminService) {
        val chosen = requestDraft.value.services
        // One wash package at most: a package replaces the one chosen before.
        requestDraft.value = requestDraft.value.copy(services = when {
            service.id in chosen -> chosen - service.id
            service.category == "package" -> chosen.filter { id -> response.services.none { it.id == id && it.category == "package" } } + service.id
            else -> chosen + service.id
        })
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading(response.title)
        Panel { nativeRequestClientStep(response, requestDraft, lookupInput, candidates, conflict, lookup)(this) }
        Panel {
            // A switch missing from the config counts as on, because only an explicit false
            // disables it.
            with(NativeRequestColumnContent(
                demo, response, api, bearer, branchId.longValue, recognition["ai_photo"] != false, entry.value, { entry.value = "" }, recognition["ai_voice"] != false,
                response.makes.map { it.id.toString() to it.name },
                response.models.filter { it.makeId == draft.make }.map { it.id.toString() to it.name },
                lookupInput, candidates, conflict, requestDraft, lookup,
            )) { Content() }
        }
        // Only services with a price for the draft's vehicle type are offered.
        Panel { servicesStep(response.services.filter { NativeRules.price(response, it, draft.type) != null }, requestDraft, response, ::toggle, expanded) }
        NativeRequestItem(response, requestDraft)
        // The summary receives this page's LazyItemScope.
        NativeRequestSummary(response, requestDraft, error, scope, onCreate, saving, conflict)(this@NativeRequest)
    }
}
