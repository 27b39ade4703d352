/*
 * Shows a branch's clients screen. By default it is a customer list that can be searched, filtered
 * and sorted. Once a customer id is selected, it shows that customer's detail with identity files,
 * vehicles, tire storage and order history. One LaunchedEffect shows the cached copy first, then
 * waits briefly and asks api.nativeScreen, writing successful answers back to the cache. Child
 * panels and dialogs share the hoisted state holders, and any of them can bump refreshVersion to
 * force a reload. Writes go through saveClient, which keeps one operation id per request body
 * until the server confirms and then bumps refreshVersion; amount formats money strings for
 * display.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import retrofit2.HttpException

/**
 * Screen state lives in MutableState holders so that child panels and helper calls receive the
 * holder and can read and write the same value; each `by`-delegated var is only a local view of
 * its holder.
 */
@Composable
fun NativeClients(api: MobileApi, bearer: String, branch: Long, owner: String, cache: NativeCache) {
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val segmentState = remember { mutableStateOf("all") }
    var segment by segmentState
    val sortState = remember { mutableStateOf("last_desc") }
    var sort by sortState
    val selectedState = remember { mutableStateOf("") }
    var selected by selectedState
    val dataState = remember { mutableStateOf<JsonObject?>(null) }
    var data by dataState
    val noticeState = remember { mutableStateOf("") }
    var notice by noticeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // refreshVersion is a key of the loading effect, so incrementing it anywhere reloads the
    // screen even when no filter or selection changed.
    val refreshVersion = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val detailState = rememberLazyListState()
    // Two separate list states let the customer list keep its scroll position while a detail is
    // open; the LazyColumn switches between them as selected becomes empty or not.
    val activeListState = if (selected.isEmpty()) listState else detailState
    // Per-client state survives refresh; it resets only when the selected client changes.
    val serviceBookVehicleState = remember(selected) { mutableStateOf("") }
    var serviceBookVehicle by serviceBookVehicleState
    val privateMediaState = remember(selected) { mutableStateOf<PrivateMedia?>(null) }
    var privateMedia by privateMediaState
    val reviewIdentityState = remember(selected) { mutableStateOf<JsonObject?>(null) }
    var reviewIdentity by reviewIdentityState
    // The client's name and phone form (ClientDetailPanel).
    val contactName = remember(selected) { mutableStateOf("") }
    val contactPhone = remember(selected) { mutableStateOf("") }
    val editingContact = remember(selected) { mutableStateOf(false) }
    val context = LocalContext.current
    var confirmSave by remember(selected) { mutableStateOf(false) }
    val rebindVehicleState = remember(selected) { mutableStateOf<JsonObject?>(null) }
    var rebindVehicle by rebindVehicleState
    var saveResult by remember(selected) { mutableStateOf("") }
    var saveDraft by remember(selected) { mutableStateOf("") }
    // Operation ids are kept per request body so a retried save reuses the same id.
    val operationIds = remember { mutableMapOf<Map<String, String>, String>() }
    val segments = listOf("all" to "Все", "active" to "Активные", "inactive" to "Неактивные", "visits" to "С визитами", "no_visits" to "Без визитов", "regular" to "Постоянные")
    val sorts = listOf("last_desc" to "Сначала недавние", "last_asc" to "Давно не посещали", "name_asc" to "По имени", "visits_desc" to "По посещениям", "spend_desc" to "По сумме")

    // Local wrapper that binds saveClient to this screen's state holders, so dialog callbacks only
    // pass the action parameters.
    suspend fun saveClient(params: Map<String, String>) = saveClient(operationIds, api, bearer, branch, busyState, selectedState, noticeState, refreshVersion, params)

    // Runs again whenever branch, query, segment, sort, selected or refreshVersion changes. Each
    // new run cancels the previous one, so the 300 ms delay below works as a debounce while the
    // user types in the search field.
    LaunchedEffect(branch, query, segment, sort, selected, refreshVersion.intValue) {
        // The key encodes the selection and filters, e.g. list view with query "ab" gives
        // "client-screen::ab:all:last_desc", while an opened client gives its id between the first
        // two colons.
        val key = "client-screen:$selected:$query:$segment:$sort"
        // The cached copy, which may be null, is shown at once so the screen has content while the
        // request is pending.
        data = withContext(Dispatchers.IO) { cache.cacheGetJson(key) }
        notice = ""
        busy = true
        try {
            delay(300)
            val out = api.nativeScreen(bearer, branch, "clients", mapOf("id" to selected, "q" to query, "filter" to segment, "sort" to sort))
            // Only a response whose ok field reads "true" replaces data and the cache; otherwise
            // the cached copy stays on screen with the server's error as notice.
            if (text(out, "ok") == "true") {
                data = out
                withContext(Dispatchers.IO) { cache.cachePutJson(key, out) }
            } else notice = text(out, "error")
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a restarted effect ends quietly instead of being
            // reported as a lost connection.
            throw error
        } catch (error: Exception) {
            // On 401 or 403 the cached data is dropped as well, so nothing from the cache stays
            // visible after access is refused.
            if (error is HttpException && (error.code() == 401 || error.code() == 403)) {
                data = null; notice = "Сессия закончилась или доступ к клиентам изменён. Войдите заново."
            } else {
                // The offline message depends on whether the cache produced a copy for this key.
                notice = if (data != null) "Нет связи. Показана сохранённая копия." else "Нет связи. Этот экран ещё не сохранён на телефоне."
            }
        } finally { busy = false }
    }
    // Reset on a real detail opening, not on every refresh of that detail.
    LaunchedEffect(selected) { if (selected.isNotEmpty()) detailState.scrollToItem(0) }
    // Hardware back only leaves detail; it never signs the user out.
    BackHandler(selected.isNotEmpty()) { selected = "" }

    // The service book replaces the whole screen, and the early return skips the list and every
    // dialog; its close callback clears serviceBookVehicle to come back here.
    if (serviceBookVehicle.isNotBlank()) {
        NativeServiceBook(api, bearer, branch, selected, serviceBookVehicle, cache) { serviceBookVehicle = "" }
        return
    }

    // Each section is parsed once per data change instead of on every recomposition; a null data
    // gives empty lists.
    val customers = remember(data) { data?.let { rows(it, "customers") }.orEmpty() }
    val vehicles = remember(data) { data?.let { rows(it, "vehicles") }.orEmpty() }
    val tires = remember(data) { data?.let { rows(it, "tire_history") }.orEmpty() }
    val orders = remember(data) { data?.let { rows(it, "history") }.orEmpty() }
    val identities = remember(data) { data?.let { rows(it, "identity_files") }.orEmpty() }
    LazyColumn(Modifier.fillMaxSize(), activeListState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (selected.isNotEmpty()) {
            item("back") { ClearSelectionItem(selectedState) }
        }
        item("heading") {
            Column {
                Text("Клиенты", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Text("Поиск по имени, телефону, почте и номеру авто", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.error)
            }
        }
        if (selected.isEmpty()) {
            item("filters") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(query, { query = it }, label = { Text("Поиск") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // With two fixed rows in a horizontal grid, the six segment chips fill three
                    // columns; the height is fixed and scrolling is off, so all chips stay
                    // visible.
                    LazyHorizontalGrid(GridCells.Fixed(2), Modifier.height(120.dp), userScrollEnabled = false, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(segments) { FilterChip(segment == it.first, { segment = it.first }, { Text(it.second) }) }
                    }
                    // The five sort chips also take three columns, so the last column holds one
                    // chip.
                    LazyHorizontalGrid(GridCells.Fixed(2), Modifier.height(104.dp), userScrollEnabled = false, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(sorts) { FilterChip(sort == it.first, { sort = it.first }, { Text(it.second) }) }
                    }
                }
            }
            // Keys in a LazyColumn must be unique, and the "customer:" prefix keeps them apart
            // from fixed keys such as "heading" and "filters".
            items(customers, key = { "customer:${text(it, "id")}" }) { customer ->
                val customerId = text(customer, "id")
                // Tapping a card sets selected, which both switches to the detail layout and
                // reruns the loading effect for that id.
                Card(onClick = { selected = customerId }, modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) {
                    Text(text(customer, "full_name").ifBlank { "Клиент" }, fontWeight = FontWeight.ExtraBold)
                    if (text(customer, "phone").isNotBlank()) Text(text(customer, "phone"))
                    Text("Заезды: ${text(customer, "visits")} · ${amount(text(customer, "spend"))}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }}
            }
            // The empty message waits until loading ends, so it does not flash while a request is
            // still running.
            if (!busy && customers.isEmpty()) item(key = "empty-customers") { Text("Клиенты не найдены") }
        } else {
            // The detail is used only when the "detail" field is a JSON object; a missing or
            // non-object value counts as no detail.
            val detail = data?.get("detail")?.takeIf { it.isJsonObject }?.asJsonObject
            // While busy, nothing is shown here, so the not-saved message appears only after the
            // load has failed to produce a detail.
            if (detail == null) { if (!busy) item(key = "missing-detail") { Text("Этот экран ещё не сохранён на телефоне. Включите интернет и повторите попытку.") } }
            else {
                item(key = "detail") {
                    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) {
                        Text(text(detail, "full_name").ifBlank { "Клиент" }, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        if (text(detail, "phone").isNotBlank()) Text("📞 ${text(detail, "phone")}")
                        if (text(detail, "email").isNotBlank()) Text("✉ ${text(detail, "email")}")
                        text(detail, "comment").takeIf(String::isNotBlank)?.let { Text("Комментарий: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                            Text("Покупок: ${text(detail, "visits")}"); Text("Заезды авто: ${text(detail, "car_wash_visits")}"); Text(amount(text(detail, "spend")))
                        }
                    }}
                }
                item(key = "client-panel") {
                    // NativeClientsDetailItem is given the shared holders and returns content that
                    // is invoked with this item's scope.
                    NativeClientsDetailItem(detail, privateMediaState, contactName, contactPhone, editingContact, dataState, selectedState, scope, cache, owner, branch,
                        context, busyState, queryState, segmentState, sortState, noticeState, refreshVersion)(this)
                }
                item(key = "client-photo") {
                    // After an upload, the callback shows its message as a toast and bumps
                    // refreshVersion so the new photo is loaded.
                    CustomerMediaAdd(api, bearer, branch, mapOf("kind" to "avatar", "customer_id" to selected), "Добавить фото клиента") { context.crmToast(it); refreshVersion.intValue++ }
                }
                item(key = "branches") { Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).padding(14.dp)) {
                    Text("Мойки, где есть автомобиль клиента", fontWeight = FontWeight.ExtraBold)
                    Text("Вы видите только свои филиалы; история мойки доступна для постоянных клиентов", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // One line per branch entry: name, order count and visit count, followed by
                    // the vehicle plate on its own line.
                    rows(detail, "branches").forEach { b ->
                        val vehicle = text(b, "vehicle_plate")
                        Text("${text(b, "name")} · ${text(b, "orders")} заказ(ов) · ${text(b, "wash_visits")} заезд(ов)\n$vehicle")
                    }
                }}
                if (identities.isNotEmpty()) item(key = "identity-heading") { Text("Удостоверения", fontWeight = FontWeight.Bold) }
                // Each identity card receives reviewIdentityState and privateMediaState, which is
                // how the review dialog and the media viewer below get opened.
                items(identities, key = { "identity:${text(it, "id")}" }) { file ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            NativeClientsFileContent(file, privateMediaState, reviewIdentityState, dataState)(this)
                        }
                    }
                }
                item(key = "vehicles-heading") { Text("Автомобили", fontWeight = FontWeight.Bold) }
                items(vehicles, key = { "vehicle:${text(it, "id")}" }) { vehicle ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            // VehiclePanel receives the holders it may set to open the service
                            // book, the rebind dialog or the media viewer.
                            VehiclePanel(vehicle, serviceBookVehicleState, rebindVehicleState, privateMediaState, dataState, selectedState)
                            Text("Заезды: ${text(vehicle, "visits")}")
                            // The vehicle id travels with the customer id, so the photo is
                            // attached to this vehicle; success reloads the screen as with the
                            // client photo.
                            CustomerMediaAdd(api, bearer, branch, mapOf("kind" to "vehicle", "customer_id" to selected, "id" to text(vehicle, "id")), "Добавить фото автомобиля") { context.crmToast(it); refreshVersion.intValue++ }
                        }
                    }
                }
                item(key = "history-heading") { Text("История услуг и покупок", fontWeight = FontWeight.Bold) }
                if (tires.isNotEmpty()) item(key = "tire-heading") { Text("Хранение шин", fontWeight = FontWeight.Bold) }
                // The key joins id and created_at, so two rows that share an id still get distinct
                // keys as long as their dates differ.
                items(tires, key = { "tire:${text(it, "id")}:${text(it, "created_at")}" }) { tire ->
                    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) {
                        Text(text(tire, "name").ifBlank { "Старые шины" }, fontWeight = FontWeight.ExtraBold)
                        Text("${text(tire, "location").ifBlank { "место не указано" }} — ${text(tire, "created_at").ifBlank { "дата не указана" }}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }}
                }
                items(orders, key = { "wash:${text(it, "id")}:${text(it, "completed_at")}" }) { order ->
                    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) {
                        Row {
                            Text(text(order, "number"), fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                            Text(amount(text(order, "total")), fontWeight = FontWeight.ExtraBold)
                        }
                        // trim only removes outer whitespace; empty middle fields still leave
                        // their "·" separators.
                        Text("${text(order, "completed_at")} · ${text(order, "vehicle")} · ${text(order, "branch_name")} · ${text(order, "status")}".trim(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        text(order, "detail").takeIf(String::isNotBlank)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        text(order, "incoming_comment").takeIf(String::isNotBlank)?.let { Text("При приёме: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        text(order, "personal_comment").takeIf(String::isNotBlank)?.let { Text("Клиент: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }}
                }
                // The empty-history text depends on orders alone, even when tire entries are shown
                // above it.
                if (orders.isEmpty()) item(key = "empty-history") { Text("История заказов и автомобилей пока пуста") }
            }
        }
        // Refresh is disabled while a load or save runs, so it cannot stack requests.
        item(key = "refresh") { OutlinedButton(
            onClick = { refreshVersion.intValue++ },
            enabled = !busy
        ) {
            Text(if (busy) "Обновление…" else "Обновить")
        }}
    }

    // The dialogs are composed after the list, so they draw over it while their holder is
    // non-null.
    privateMedia?.let { media ->
        NativePrivateMedia(api, bearer, branch, media) { privateMedia = null }
    }

    reviewIdentity?.let { file ->
        val reasonState = remember(file) { mutableStateOf("") }
        var reason by reasonState
        val decisionState = remember(file) { mutableStateOf("verified") }
        var decision by decisionState
        AlertDialog(
            onDismissRequest = { if (!busy) reviewIdentity = null },
            confirmButton = {
                NativeClientsSubmitButton(scope, operationIds, api, bearer, branch, file, decisionState, reasonState, reviewIdentityState, busyState, selectedState, noticeState, refreshVersion)()
            },
            dismissButton = { NativeClientsCancelButton(reviewIdentityState, busyState)() },
            title = { Text("Проверка удостоверения") },
            text = {
                Column {
                    // The label follows the current decision; any value other than "verified"
                    // shows as a rejection.
                    val label = if (decision == "verified") "Подтвердить" else "Отклонить"
                    Picker("Решение", label, listOf("verified" to "Подтвердить", "rejected" to "Отклонить")) { decision = it }
                    Field("Причина", reason, { reason = it })
                }
            }
        )
    }

    rebindVehicle?.let { vehicle ->
        var target by remember(vehicle) { mutableStateOf("") }
        // The current customer is removed from the choices, so a vehicle cannot be rebound to its
        // present owner.
        val choices = data?.let { rows(it, "rebind_customers") }.orEmpty()
            .filter { text(it, "id") != selected }
            .map { text(it, "id") to "${text(it, "full_name")} · ${text(it, "phone")}" }
        AlertDialog(
            onDismissRequest = { if (!busy) rebindVehicle = null },
            confirmButton = {
                TextButton(enabled = !busy && target.isNotEmpty(), onClick = {
                    scope.launch {
                        // The dialog closes after saveClient returns, whatever the outcome;
                        // success or error is shown through notice.
                        saveClient(mapOf("action" to "rebind_vehicle", "vehicle_id" to text(vehicle, "id"), "target_customer_id" to target))
                        rebindVehicle = null
                    }
                }) { Text("Перепривязать") }
            },
            dismissButton = { TextButton(onClick = { rebindVehicle = null }, enabled = !busy) { Text("Отмена") } },
            title = { Text("Перепривязать " + text(vehicle, "plate_number")) },
            text = {
                Column {
                    Note("История оплат останется у прежнего клиента. Новые обращения и сервисная книжка будут у выбранного клиента.")
                    // Until a target is picked, target is empty and the picker shows the
                    // placeholder, which also keeps the confirm button disabled.
                    val current = choices.firstOrNull { it.first == target }?.second ?: "Выберите клиента"
                    Picker("Новый клиент", current, choices) { target = it }
                }
            }
        )
    }
}

/**
 * Sends one clients action (rebind_vehicle, identity_verify) for the selected client and reloads the
 * screen on success; the server's message or error lands in notice.
 */
internal suspend fun saveClient(
    operationIds: MutableMap<Map<String, String>, String>, api: MobileApi, bearer: String, branch: Long, busyState: MutableState<Boolean>,
    selectedState: MutableState<String>, noticeState: MutableState<String>, refreshVersion: MutableIntState, params: Map<String, String>,
) {
    var busy by busyState
    var notice by noticeState
    // The selection is read once before the request, so the body names the customer who was open
    // when the save started.
    val selected = selectedState.value
    busy = true
    try {
        // For example, params {action=rebind_vehicle, vehicle_id=5, target_customer_id=9} with
        // customer 3 selected gives a body with all four entries; the operation id is added only
        // when sending.
        val body = params + ("customer_id" to selected)
        // An equal body maps to the same id, so a retry after a lost response sends the same
        // operation_id instead of a new one.
        val operation = operationIds.getOrPut(body) { UUID.randomUUID().toString() }
        val out = api.nativeSave(bearer, branch, "clients", body + ("operation_id" to operation))
        // The id is removed only on success, so the next identical action after a confirmed one
        // gets a fresh id.
        if (text(out, "ok") == "true") { operationIds.remove(body); notice = text(out, "message"); refreshVersion.intValue++ }
        else notice = text(out, "error")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        var message = ""
        // Any failure to read or parse the error body, such as an empty or non-JSON body, leaves
        // message empty.
        if (error is HttpException) runCatching {
            message = text(JsonParser.parseString(error.response()?.errorBody()?.string()).asJsonObject, "error")
        }
        // Without a server message the user is told that no confirmation arrived and is asked to
        // retry once the connection returns.
        notice = message.ifBlank { "Подтверждение не получено. Повторите при восстановлении связи." }
    } finally { busy = false }
}

/**
 * Parses the string as BigDecimal, formats it with Russian grouping and decimal comma, and appends
 * the tenge sign. With the default three-digit fraction limit, "1234.5678" becomes "1 234,568 ₸".
 * Blank or non-numeric input fails the parse, and the result is then "0 ₸".
 */
internal fun amount(value: String): String =
    runCatching { NumberFormat.getNumberInstance(Locale("ru")).format(BigDecimal(value)) + " ₸" }.getOrDefault("0 ₸")
