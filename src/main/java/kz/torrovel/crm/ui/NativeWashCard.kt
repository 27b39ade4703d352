/*
 * Shows a dialog for one wash bay's session. It first displays a cached "wash-card" screen, then
 * refreshes it from the API, and lets staff close payment, edit the plate, washers and services,
 * or extend the time. Each submit button passes an action name and form pairs to enqueue. A true
 * result closes the card, or opens a WhatsApp prompt after payment; false re-enables the buttons.
 * Screen data and the WhatsApp notice are remembered per session id, so switching sessions resets
 * them.
 */
package kz.torrovel.crm.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativePaymentRules
import kz.torrovel.crm.data.NativeRules
import kz.torrovel.crm.data.RequestFormResponse
import kz.torrovel.crm.data.WorkspaceItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The code treats a true result from enqueue as success. The String is one of "complete",
 * "edit_wash" or "extend_wash", and the pairs are form fields that may repeat keys.
 */
@Composable internal fun NativeWashCard(
    api: MobileApi, bearer: String, branch: Long, bay: WorkspaceItem, cache: NativeCache,
    response: RequestFormResponse?, onClose: () -> Unit, onFinance: () -> Unit,
    enqueue: suspend (String, List<Pair<String, String>>) -> Boolean
) {
    val context = LocalContext.current
    // The key serves both as the cache key and as the remember key for screen and result. error,
    // loading, edit and busy are not keyed, so they carry over when the session changes.
    val scope = rememberCoroutineScope(); val key = "wash-card:${bay.sessionId}"
    var screen by remember(key) { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }; var loading by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf(false) }; var busy by remember { mutableStateOf(false) }; var result by remember(key) { mutableStateOf<CompletionWhatsAppNotice?>(null) }
    LaunchedEffect(key) {
        // The cached copy is shown before loading turns on, so the card can render offline with
        // saved data.
        screen = withContext(Dispatchers.IO) { cache.get(key, JsonObject::class.java) }; loading = true
        try {
            val next = api.nativeScreen(bearer, branch, "wash-card", mapOf("session_id" to "${bay.sessionId}"))
            // Only a response whose "ok" reads exactly "true" replaces the screen and the cache.
            // Any other response leaves the cached screen in place and shows the returned error.
            if (text(next, "ok") == "true") { screen = next; withContext(Dispatchers.IO) { cache.put(key, next) } }
            else error = text(next, "error")
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) { error = if (screen == null) "Для первой загрузки карточки нужна связь." else "Показана сохранённая карточка. Изменения отправятся при восстановлении связи." }
        finally { loading = false }
    }
    // Copying the delegated state into a local val lets the null check smart-cast it.
    val notice = result
    if (notice != null) {
        AlertDialog(
            onDismissRequest = onClose, title = { Text("WhatsApp") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("Сообщить клиенту в WhatsApp, что автомобиль готов?"); Text(notice.message) } },
            confirmButton = { Button(onClick = { val uri = Uri.Builder().scheme("https").authority("wa.me").appendPath(notice.phone).appendQueryParameter("text", notice.message).build(); runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }; onClose() }) { Text("Открыть WhatsApp") } },
            dismissButton = { TextButton(onClick = onClose) { Text("Пропустить") } })
        // Returning here hides the card dialog while the WhatsApp prompt is up.
        return
    }
    AlertDialog(onDismissRequest = onClose, title = { Text("${bay.name} · ${bay.plate}") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotBlank()) Note(error)
            Text("${bay.vehicle} · ${bay.customer}"); Text(bay.services)
            Text("Заехал: ${washStartLabel(bay)}", fontWeight = FontWeight.Bold); WashElapsed(bay); WashRegulation(bay)
            Text("Мойщик: ${bay.washer}")
            TextButton(onClick = onFinance) { Text("Открыть финансы машины") }
            // The editable sections appear only once some screen (cached or fresh) exists. A
            // missing "session" object throws at the first session!! below.
            screen?.let { data ->
                val session = data.getAsJsonObject("session"); val workers = rows(data, "workers"); val services = rows(data, "services")
                // These states are keyed on data, so a refreshed screen discards unsaved edits.
                val employee = remember(data) { mutableStateOf(text(session!!, "employee_id")) }
                val plateKind = remember(data) { mutableStateOf(text(session!!, "plate_kind")) }
                val plateNumber = remember(data) { mutableStateOf(text(session!!, "plate_number")) }
                val chosenServices = remember(data) { mutableStateOf(services.map { text(it, "service_id") }.toSet()) }
                // Maps each current service id to its assigned employee ids. A service with no
                // assignment rows falls back to the main washer, e.g. service "5" with employee
                // "12" gives {"5": {"12"}}.
                val assignments = remember(data) { mutableStateMapOf<String, Set<String>>().also { values ->
                    services.forEach { service ->
                        values[text(service, "service_id")] = rows(data, "assignments").filter { text(it, "service_id") == text(service, "service_id") }.map { text(it, "employee_id") }.toSet().ifEmpty { setOf(employee.value) }
                    }
                } }
                // The payment section only appears when finance_managed is exactly "false".
                if (text(data, "finance_managed") == "false") {
                    var open by remember { mutableStateOf(false) }
                    TextButton(onClick = { open = !open }) { Text("Закрыть оплату") }
                    if (open) {
                        // The fractional part is cut off, so "4500.00" becomes "4500", which the
                        // whole-number check can accept.
                        val total = remember(data) { mutableStateOf(text(session!!, "total_amount").substringBefore('.')) }; val companyId = text(session!!, "company_id")
                        // The method is preset to "company" only when the session carries a
                        // non-blank, non-zero company id; otherwise no method is chosen.
                        val method = remember(data) { mutableStateOf(if (companyId.isBlank() || companyId == "0") "" else "company") }
                        val company = remember(data) { mutableStateOf(if (companyId == "0") "" else companyId) }
                        val allowed = NativePaymentRules.closeMethods(rows(data, "payment_methods").map { text(it, "type") to text(it, "name") }, companyId.toLongOrNull() ?: 0)
                        // Unlike the fields above, the split amounts are not keyed on data and
                        // survive a refresh.
                        val split = remember { mutableStateMapOf<String, String>() }
                        Field("Итоговая сумма ₸", total.value, { total.value = it })
                        Picker("Способ оплаты", allowed.firstOrNull { it.first == method.value }?.second ?: "Выберите", allowed) { method.value = it }
                        if (method.value == "company") {
                            Picker("Компания", rows(data, "companies").firstOrNull { text(it, "id") == company.value }?.let { text(it, "name") } ?: "Выберите", rows(data, "companies").map { text(it, "id") to text(it, "name") }) { company.value = it }
                            Note("Оплата будет начислена на счёт компании и появится в разделе долгов.")
                        }
                        // Complex payment offers one amount field for each allowed method except
                        // complex, deferred and company.
                        if (method.value == "complex") allowed.filter { it.first !in listOf("complex", "deferred", "company") }.forEach { option -> Field("${option.second} ₸", split[option.first].orEmpty()) { split[option.first] = it } }
                        if (method.value == "deferred") Note("Бокс освободится. Машина останется в списке ожидающих оплату.")
                        // amount is null for a blank or non-numeric total, which blocks the
                        // submit.
                        val amount = total.value.toLongOrNull()
                        // Only parts above zero are sent. Parts that are zero or non-numeric count
                        // as empty.
                        val splitValues = split.filterValues { (it.toLongOrNull() ?: 0) > 0 }
                        // Blank split fields are ignored; filled ones must be non-negative numbers summing to the total
                        val valid = amount != null && amount >= 0 && amount <= Int.MAX_VALUE && allowed.any { it.first == method.value } && (method.value != "company" || company.value.isNotBlank()) && (method.value != "complex" || (splitValues.size >= 2 && split.values.all { it.isBlank() || (it.toLongOrNull() ?: -1L) >= 0L } && splitValues.values.sumOf { it.toLong() } == amount))
                        // With complex payment, total 5000 split cash 3000 and card 2000 passes,
                        // while a single filled part fails, since at least two positive parts are
                        // needed.
                        Button({
                            val values = mutableListOf("session_id" to "${bay.sessionId}", "total_amount" to total.value, "payment_method" to method.value)
                            if (method.value == "company") values += "company_id" to company.value
                            if (method.value == "complex") {
                                // This produces e.g.
                                // [{"method":"cash","amount":3000},{"method":"card","amount":2000}].
                                values += "payment_split_json" to JsonArray().also { rows -> splitValues.forEach { (payment, amount) -> rows.add(JsonObject().apply { addProperty("method", payment); addProperty("amount", amount.toLong()) }) } }.toString()
                            }
                            // busy is set before launching so that repeated taps cannot queue the
                            // action twice.
                            busy = true
                            scope.launch {
                                // A non-null notice swaps the card for the WhatsApp prompt on the
                                // next recomposition. Without a notice the card closes at once,
                                // and on failure the button comes back.
                                if (enqueue("complete", values)) { result = completionWhatsAppNotice(bay, method.value); if (result == null) onClose() } else busy = false
                            }
                        }, enabled = !loading && !busy && valid) { Text("Закрыть оплату") }
                    }
                }
                TextButton({ edit = !edit }) { Text("Редактировать") }
                if (edit) {
                    val plateOptions = listOf("kz" to "Казахстан", "foreign" to "Иностранный", "none" to "Без номера")
                    Picker("Госномер", plateOptions.firstOrNull { it.first == plateKind.value }?.second ?: plateKind.value, plateOptions) { plateKind.value = it }
                    // Typed plates are upper-cased. For "none" the field is hidden, but the
                    // previous plateNumber is still sent.
                    if (plateKind.value != "none") Field("Госномер", plateNumber.value, { plateNumber.value = it.uppercase() })
                    // Busy workers stay selectable only if already assigned as the main washer
                    val available = workers.filter { text(it, "available") == "1" || text(it, "id") == employee.value }
                    // The label searches all workers, so an unavailable current washer still shows
                    // by name even if the list excludes them.
                    Picker("Основной мойщик", workers.firstOrNull { text(it, "id") == employee.value }?.let { text(it, "name") } ?: "Выберите", available.map { text(it, "id") to text(it, "name") }) { employee.value = it }
                    // A missing or non-numeric vehicle type becomes 0 before pricing.
                    val vehicleType = text(session!!, "vehicle_type_id").toLongOrNull() ?: 0L
                    // Only catalog services that NativeRules.price prices for this vehicle type
                    // are offered.
                    val offered = response?.let { catalog -> catalog.services?.filter { NativeRules.price(catalog, it, vehicleType) != null } }.orEmpty().map { it.id.toString() to it.name }
                    // The session's current services are appended so they stay listed even when
                    // the catalog lacks them. Catalog entries come first, so their names win on
                    // duplicate ids.
                    val options = (offered + services.map { text(it, "service_id") to text(it, "service_name") }).distinctBy { it.first }
                    Heading("Услуги и исполнители")
                    options.forEach { (id, name) ->
                        SettingsCheck(name, id in chosenServices.value) { selected ->
                            chosenServices.value = if (selected) chosenServices.value + id else chosenServices.value - id
                            // A newly ticked service defaults to the main washer. Unticking keeps
                            // the map entry, so re-ticking restores the earlier workers.
                            if (selected && !assignments.containsKey(id)) assignments[id] = setOf(employee.value)
                        }
                        if (id in chosenServices.value) Column(Modifier.padding(start = 12.dp)) {
                            // Every worker is listed here, not just the available ones, and
                            // changes write a new set into the state map to trigger recomposition.
                            workers.forEach { worker -> val workerId = text(worker, "id"); SettingsCheck(text(worker, "name"), workerId in assignments[id].orEmpty()) { checked -> val current = assignments[id].orEmpty(); assignments[id] = if (checked) current + workerId else current - workerId } }
                        }
                    }
                    Note("Процент услуги распределяется между выбранными исполнителями, как в CRM.")
                    Button({
                        val values = mutableListOf("session_id" to "${bay.sessionId}", "employee_id" to employee.value, "plate_kind" to plateKind.value, "plate_number" to plateNumber.value)
                        // Only ticked services are sent, each as service_ids[] with its workers
                        // under worker_ids[<id>][]. Assignments of unticked services are dropped.
                        chosenServices.value.forEach { id -> values += "service_ids[]" to id; assignments[id].orEmpty().forEach { worker -> values += "worker_ids[$id][]" to worker } }
                        busy = true
                        scope.launch { if (enqueue("edit_wash", values)) onClose() else busy = false }
                    }, enabled = !loading && !busy && employee.value.isNotEmpty() && chosenServices.value.isNotEmpty() && chosenServices.value.all { assignments[it].orEmpty().isNotEmpty() }) { Text("Сохранить изменения") }
                }
            }
            // Extension works without a loaded screen and ignores loading; only busy disables it.
            // Each choice sends add_minutes and closes the card on success.
            Text("Продлить время"); Row { listOf(15, 20, 30).forEach { minutes -> TextButton({ busy = true; scope.launch { if (enqueue("extend_wash", listOf("session_id" to "${bay.sessionId}", "add_minutes" to "$minutes"))) onClose() else busy = false } }, enabled = !busy) { Text("+$minutes") } } }
        }
    }, confirmButton = { TextButton(onClose) { Text("Закрыть") } })
}
