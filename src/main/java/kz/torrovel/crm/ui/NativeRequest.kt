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
import kotlinx.coroutines.Dispatchers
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
    draftState.value = NativeLookup.vehicle(draftState.value, candidate, response)
    lookupState.value = "Автомобиль клиента подставлен"
}

internal fun resolveCustomerName(candidate: JsonObject): String = NativeLookup.text(candidate, "customer_name")

internal fun resolveCustomerPhone(candidate: JsonObject): String = NativeLookup.text(candidate, "phone")

internal fun resolveVehicleVin(candidate: JsonObject, draft: NativeDraft): String = NativeLookup.text(candidate, "vin")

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
    if (response == null || branch == null) {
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
    val demoOrders = remember { mutableStateOf(cache.get("demo-orders", Array<DemoOrder>::class.java)?.toList() ?: NativeDemo.initial) }
    LaunchedEffect(requestDraft.value) { saveDraftAfterDelay({ withContext(Dispatchers.IO) { cache.put(it) } }, requestDraft, error) }
    val draft = requestDraft.value
    // The photo and voice recognition follow the AI switches in MENU (config features, saved on the phone).
    val recognition = remember(branchId.longValue) { cache.get("config", MobileConfigResponse::class.java)?.features.orEmpty() }
    val onCreate = NativeWorkspaceDraftSave(
        demo, catalog, demoOrders, cache, scope, journalSnapshot.value.entries.filter { it.state == "pending" }.map { it.journal }.toMutableList(),
        editingId, message, owner, branchId, journalTick, context, reloadMutex, branch, api, bearer, bays, orders, offline, requestDraft, page, history,
    )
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
        Panel { nativeRequestLambda(response, requestDraft, lookupInput, candidates, conflict, lookup)(this) }
        Panel {
            with(NativeRequestColumnContent(
                demo, response, api, bearer, branchId.longValue, recognition["ai_photo"] != false, entry.value, { entry.value = "" }, recognition["ai_voice"] != false,
                response.makes.map { it.id.toString() to it.name },
                response.models.filter { it.makeId == draft.make }.map { it.id.toString() to it.name },
                lookupInput, candidates, conflict, requestDraft, lookup,
            )) { Content() }
        }
        Panel { servicesStep(response.services.filter { NativeRules.price(response, it, draft.type) != null }, requestDraft, response, ::toggle, expanded) }
        NativeRequestItem(response, requestDraft)
        NativeRequestSummary(response, requestDraft, error, scope, onCreate, saving, conflict)(this@NativeRequest)
    }
}
