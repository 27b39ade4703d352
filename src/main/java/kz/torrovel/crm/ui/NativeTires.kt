/*
 * Shows the tire jobs of a branch, lets the user search them, and builds and submits a new tire
 * request. NativeTires owns the page state, all remembered against the branch, and reloads it
 * every 15 seconds. nativeTiresContentLoad fills that state first from the phone cache and then
 * from the server's tire-request and tire-jobs screens. TireRequestForm edits an immutable
 * TireDraft that is written to the cache on every change, and tireRequestFields turns the draft
 * into the create fields plus the first blocking message. Job card actions go through saveRequest
 * into enqueue, which stores the operation in the cache's outbox before trying to send it.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeOutboxSync
import kz.torrovel.crm.data.NativeTireAssignments
import kz.torrovel.crm.data.NativeTirePricing
import kz.torrovel.crm.data.NativeTireRules

/**
 * Page.TIRES "Шиномонтаж": the point's jobs (refreshed every 15 s, searched by plate, name or
 * phone), each with NativeTireJobCard's actions, and the new tire request form. Saves go through
 * the phone's outbox (tire-request create, tire-jobs actions). initialAppointmentId opens the form
 * for an arrived booking of the planner.
 */
@Composable
fun NativeTires(
    api: MobileApi,
    bearer: String,
    branch: Long,
    ownerScope: String,
    initialAppointmentId: Long = 0,
    onAppointmentConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The cache key under which the unsent draft is stored and restored.
    val draftKey = "tire-draft"
    // Every state below is remembered with branch as key, so switching branch starts from empty
    // state and a new cache.
    val busy = remember(branch) { mutableStateOf(false) }
    // Null until the first load opens the cache. enqueue refuses to save before that.
    val cache = remember(branch) { mutableStateOf<NativeCache?>(null) }
    val owner = remember(branch) { mutableStateOf("") }
    val draft = remember(branch) { mutableStateOf(TireDraft()) }
    val form = remember(branch) { mutableStateOf<JsonObject?>(null) }
    val jobs = remember(branch) { mutableStateOf<JsonObject?>(null) }
    val outbox = remember(branch) { mutableStateOf<NativeJournalSnapshot?>(null) }
    // Set once the draft has been restored, so later reloads do not overwrite the user's edits
    // with the cached copy.
    val draftReady = remember(branch) { mutableStateOf(false) }
    val message = remember(branch) { mutableStateOf<String?>(null) }
    // The form starts open when the page is opened for a planner booking.
    val creating = remember(branch) { mutableStateOf(initialAppointmentId > 0) }
    val query = remember(branch) { mutableStateOf("") }
    // Runs for as long as this branch is shown and is cancelled when the branch changes. A tick is
    // skipped while busy is true, so a reload never overlaps a save or another load.
    LaunchedEffect(branch) {
        while (true) {
            if (!busy.value) reloadTires(ownerScope, context, branch, api, bearer, initialAppointmentId, busy, cache, owner, draftKey, draft, form, jobs, outbox, draftReady, message)
            delay(15_000)
        }
    }
    val data = jobs.value
    // Journal entries still waiting to be sent, which each job card receives.
    val pending = outbox.value?.entries.orEmpty().filter { it.state == "pending" }.map { it.journal }
    // The query is uppercased with all whitespace removed, and each field is normalized the same
    // way. So "123 abc" becomes "123ABC" and matches the plate "123 ABC 02". A blank query keeps
    // every job.
    val needle = query.value.trim().uppercase().filter { !it.isWhitespace() }
    val list: List<Any?> = data?.let { rows(it, "jobs") }.orEmpty().filter { job ->
        needle.isEmpty() || listOf("plate_number", "full_name", "phone").any { text(job, it).uppercase().filter { c -> !c.isWhitespace() }.contains(needle) }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Heading("Шиномонтаж")
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            message.value?.takeIf { it.isNotBlank() }?.let { Note(it) }
        }
        item { NativeTiresLoadButton(scope, cache, ownerScope, context, branch, draftKey, draft, form, jobs, outbox, draftReady, api, bearer, initialAppointmentId, busy, owner, message).invoke(this) }
        if (creating.value) item {
            Panel {
                // Every form change replaces the draft and writes it to the cache on the IO
                // dispatcher, so a half-filled request survives leaving the page.
                TireRequestForm(form.value, draft.value, busy.value) {
                    draft.value = it
                    scope.launch { withContext(Dispatchers.IO) { putDraftToCache(draftKey, cache, draft) } }
                }
                // Recomputed on each recomposition. The error part is shown in red and also
                // disables the create button.
                val fields = tireRequestFields(form.value, draft.value)
                fields.second?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(onClick = {
                    scope.launch {
                        submitTire(fields.first, initialAppointmentId, onAppointmentConsumed, draft, busy, cache, branch, owner, message, outbox, context, ownerScope, api, bearer, draftKey, form, jobs, draftReady, creating)
                        // The list is reloaded only when creating is false after submitTire
                        // returns, that is when the form was closed.
                        if (!creating.value) reloadTiresAfterCreate(ownerScope, context, branch, api, bearer, initialAppointmentId, busy, cache, owner, draftKey, draft, form, jobs, outbox, draftReady, message)
                    }
                }, enabled = fields.second == null && !busy.value, modifier = Modifier.fillMaxWidth()) { Text("Создать заявку") }
                OutlinedButton(onClick = { creating.value = false }, modifier = Modifier.fillMaxWidth()) { Text("Закрыть") }
            }
        } else item {
            // Disabled until the service catalog (form) has loaded, since the request form cannot
            // be filled without it.
            Button(onClick = { creating.value = true }, modifier = Modifier.fillMaxWidth(), enabled = form.value != null) { Text("Новая заявка") }
        }
        item { Field("Поиск: номер, имя или телефон", query.value) { query.value = it } }
        // Shown only after data has loaded, so an empty list before the first answer does not
        // claim there are no jobs.
        if (data != null && list.isEmpty()) item { Note("Заявок нет.") }
        // Items are keyed by job id. data!! is reached only for an index of a non-empty list, and
        // the list is empty whenever data is null.
        items(list.size, NativeTiresItemKey({ text(it as JsonObject, "id") }, list), NativeTiresItemContentType(NativeTiresNoContentType, list)) { index ->
            NativeTiresItemContent(list, pending, data!!, scope, cache, branch, outbox, context, ownerScope, draftKey, draft, form, jobs, draftReady, api, bearer, initialAppointmentId, busy, owner, message).invoke(this, index)
        }
    }
}

/** The new request form: client, plate, vehicle, rim and wheels, lane, then the services with their performers and prices. */
@Composable
private fun TireRequestForm(form: JsonObject?, draft: TireDraft, busy: Boolean, change: (TireDraft) -> Unit) {
    // Until the catalog has loaded, only a note is shown.
    if (form == null) return Note("Загружаем каталог услуг…")
    val client = draft.client
    Heading("Новая заявка")
    Field("Имя клиента", client.name) { change(draft.copy(client = client.copy(name = it))) }
    // Clearing the phone also marks the client as having no phone.
    PhoneField("Телефон", client.phone) { change(draft.copy(client = client.copy(phone = it, noPhone = it.isBlank()))) }
    Picker("Формат номера", NativeTireRules.formats.firstOrNull { it.first == draft.plateFormat }?.second ?: "Выберите", NativeTireRules.formats) { change(draft.copy(plateFormat = it)) }
    // The plate field is hidden until a format is chosen, and also for "none".
    if (draft.plateFormat.isNotBlank() && draft.plateFormat != "none") Field("Госномер", client.plate) { change(draft.copy(client = client.copy(plate = it))) }
    if (draft.plateFormat == "foreign") Field("Страна регистрации", draft.plateCountry) { change(draft.copy(plateCountry = it)) }
    if (draft.plateFormat in setOf("kz_new", "kz_old")) SettingsCheck("Номер нестандартный — отправить администратору на проверку", draft.nonstandard) { change(draft.copy(nonstandard = it)) }
    Picker("Категория", NativeTireRules.groups.firstOrNull { it.first == draft.group }?.second ?: "Выберите", NativeTireRules.groups) { change(draft.copy(group = it)) }
    SettingsCheck("Марки или модели нет в списке", draft.customVehicle) { change(draft.copy(customVehicle = it)) }
    if (draft.customVehicle) {
        Field("Марка", client.makeText) { change(draft.copy(client = client.copy(makeText = it))) }
        Field("Модель", client.modelText) { change(draft.copy(client = client.copy(modelText = it))) }
    } else {
        val makes = rows(form, "makes").map { text(it, "id") to text(it, "name") }
        // Choosing a make resets the model to 0, so a model of another make cannot remain
        // selected.
        Picker("Марка", makes.firstOrNull { it.first == client.make.toString() }?.second ?: "Выберите", makes) { change(draft.copy(client = client.copy(make = it.toLong(), model = 0))) }
        val models = rows(form, "models").filter { text(it, "make_id") == client.make.toString() }.map { text(it, "id") to text(it, "name") }
        if (models.isNotEmpty()) Picker("Модель", models.firstOrNull { it.first == client.model.toString() }?.second ?: "Выберите", models) { change(draft.copy(client = client.copy(model = it.toLong()))) }
    }
    // Rim sizes R12 to R24. A size of 0 means not chosen yet and blocks sending.
    Picker("Диаметр", if (draft.size == 0) "Выберите" else "R${draft.size}", (12..24).map { it.toString() to "R$it" }) { change(draft.copy(size = it.toInt())) }
    val most = NativeTireRules.maxWheels(draft.group, NativeTireRules.metadata(form) != null)
    // Changing the wheel count clears the per-service quantities, which were set for the old
    // count.
    Picker("Колёс", draft.wheels.toString(), (1..most).map { it.toString() to it.toString() }) { change(draft.copy(wheels = it.toInt(), serviceQuantities = emptyMap())) }
    // Any lane other than "booking" is displayed as the live queue.
    Picker("Пост", if (draft.lane == "booking") "Пост по записи" else "Пост живой очереди", listOf("live" to "Пост живой очереди", "booking" to "Пост по записи")) { change(draft.copy(lane = it)) }
    Heading("Услуги")
    val workers = rows(form, "workers")
    // Only services available for the chosen group and rim size are offered.
    rows(form, "services").filter { NativeTireRules.available(form, it, draft.group, draft.size) }.forEach { service ->
        val id = text(service, "id")
        val price = tirePrice(form, service, draft)
        val percent = text(service, "performer_percent").toBigDecimalOrNull() ?: BigDecimal.ZERO
        // The performer's share is price × percent / 100. For example, 8000 ₸ at 25 gives 2000.
        // The division by 100 always ends, so it needs no rounding mode, and the share is null
        // when the service has no tariff.
        NativeTireFormItem(service, draft.serviceEmployees, form, draft, change, workers, percent, price?.amount?.multiply(percent)?.divide(BigDecimal(100)), price)
        if (id in draft.services && busy) Note("Сохраняем…")
    }
    // For example, a total of 12000.00 is shown as "12000", because stripTrailingZeros plus
    // toPlainString drops both the scale and the exponent.
    Text("Итого: ${tireTotal(form, draft).stripTrailingZeros().toPlainString()} ₸", fontWeight = FontWeight.Bold)
}

/**
 * The priced quantity is the service's assigned quantity, or the wheel count when none applies.
 */
private fun tirePrice(form: JsonObject, service: JsonObject, draft: TireDraft) =
    NativeTirePricing.quote(service, draft.size, NativeTireAssignments.quantity(form, text(service, "id"), draft.wheels, draft.serviceQuantities) ?: draft.wheels)

/**
 * Sums only the selected services. A service with no tariff adds zero, and the result is rounded
 * half up to 2 decimals for total_amount.
 */
private fun tireTotal(form: JsonObject, draft: TireDraft): BigDecimal = rows(form, "services").filter { text(it, "id") in draft.services }
    .fold(BigDecimal.ZERO) { sum, s -> sum + (tirePrice(form, s, draft)?.amount ?: BigDecimal.ZERO) }.setScale(2, RoundingMode.HALF_UP)

/** The create fields of the draft, and the first thing that stops it being sent (null when it can go). */
internal fun tireRequestFields(form: JsonObject?, draft: TireDraft): Pair<Map<String, String>, String?> {
    // Without a catalog there is nothing to send, so the fields are empty and the error says the
    // catalog is not loaded.
    form ?: return emptyMap<String, String>() to "Каталог услуг ещё не загружен."
    val client = draft.client
    // The make's name is looked up by id, giving an empty string when none is chosen; that empty
    // string trips the make check below.
    val make = rows(form, "makes").firstOrNull { text(it, "id") == client.make.toString() }?.let { text(it, "name") }.orEmpty()
    val model = rows(form, "models").firstOrNull { text(it, "id") == client.model.toString() }?.let { text(it, "name") }.orEmpty()
    val assignments = NativeTireAssignments.fields(draft.services, draft.serviceEmployees, rows(form, "workers").map { text(it, "id") }.toSet())
    val quantities = NativeTireAssignments.quantityFields(form, draft.services, draft.wheels, draft.serviceQuantities)
    // The checks run in order and only the first failing one is reported. A phone is checked only
    // when one was entered.
    val error = when {
        client.name.isBlank() -> "Укажите имя клиента."
        client.phone.isNotBlank() && !NativeTireRules.validPhone(client.phone) -> "Проверьте номер телефона."
        else -> NativeTireRules.plateError(draft.plateFormat, client.plate, draft.plateCountry, draft.nonstandard)
            ?: (if (draft.customVehicle) client.makeText else make).takeIf { it.isBlank() }?.let { "Укажите марку автомобиля." }
            ?: "Выберите диаметр колёс.".takeIf { draft.size == 0 }
            ?: NativeTireRules.selectionError(form, draft.services, draft.group, draft.size, draft.wheels)
            ?: "Нет тарифа для выбранного размера.".takeIf { draft.services.any { id -> rows(form, "services").none { text(it, "id") == id && tirePrice(form, it, draft) != null } } }
            ?: "Назначьте исполнителя каждой услуге.".takeIf { assignments == null }
            ?: "Проверьте количество колёс.".takeIf { quantities == null }
    }
    // The fields are built even when an error is set; the caller decides whether to send them. The
    // plate is empty for "none", plate_review is "1" or "0", service_ids is comma-joined, and
    // appointment_id is "0" when no booking is attached.
    val fields = mapOf(
        "action" to "create", "customer_name" to client.name.trim(), "phone" to client.phone, "plate_format" to draft.plateFormat,
        "plate_number" to if (draft.plateFormat == "none") "" else NativeTireRules.normalizePlate(client.plate, draft.plateFormat),
        "plate_country" to draft.plateCountry.trim(), "plate_review" to if (draft.nonstandard) "1" else "0", "vehicle_group" to draft.group,
        "make_text" to if (draft.customVehicle) client.makeText.trim() else make, "model_text" to if (draft.customVehicle) client.modelText.trim() else model,
        "rim" to draft.size.toString(), "wheels" to draft.wheels.toString(), "lane" to draft.lane, "service_ids" to draft.services.joinToString(","),
        "total_amount" to tireTotal(form, draft).toPlainString(), "appointment_id" to draft.appointmentId.toString(),
    ) + assignments.orEmpty() + quantities.orEmpty()
    return fields to error
}

/**
 * Loads the tire jobs and the new request form of the point. The first load opens the phone's cache
 * and restores the saved draft (bound to the booking when one is being worked off); the cached
 * lists are shown until the server answers.
 */
internal suspend fun nativeTiresContentLoad(
    ownerScope: String,
    context: Context,
    branch: Long,
    api: MobileApi,
    bearer: String,
    initialAppointmentId: Long,
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    owner: MutableState<String>,
    draftKey: String,
    draft: MutableState<TireDraft>,
    form: MutableState<JsonObject?>,
    jobs: MutableState<JsonObject?>,
    outboxSnapshot: MutableState<NativeJournalSnapshot?>,
    draftReady: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // busy stays true for the whole load and is cleared in finally, even on failure.
    busy.value = true
    try {
        // The cache is opened once under the owner's and branch's storage scope with ":jobs"
        // appended, then reused by later loads and by enqueue.
        val c = cache.value ?: NativeCache(context, NativeTireRules.storageScope(ownerScope, branch) + ":jobs").also { cache.value = it }
        owner.value = ownerScope
        // First load only: restore the draft. When working off a booking, the draft is bound to it
        // and put in the booking lane. Cached form and jobs fill only holders that are still
        // empty.
        if (!draftReady.value) {
            val saved = withContext(Dispatchers.IO) { c.get(draftKey, TireDraft::class.java) } ?: TireDraft()
            draft.value = if (initialAppointmentId > 0) saved.copy(appointmentId = initialAppointmentId, lane = "booking") else saved
            form.value = form.value ?: withContext(Dispatchers.IO) { c.get("form", JsonObject::class.java) }
            jobs.value = jobs.value ?: withContext(Dispatchers.IO) { c.get("jobs", JsonObject::class.java) }
            draftReady.value = true
        }
        // The outbox snapshot is refreshed on every load, so pending marks follow what has been
        // sent.
        outboxSnapshot.value = withContext(Dispatchers.IO) { c.snapshot(ownerScope, branch) }
        val appointment = if (initialAppointmentId > 0) mapOf("appointment_id" to initialAppointmentId.toString()) else emptyMap()
        // The booking id is passed to the tire-request screen only when one is given.
        val loadedForm = api.nativeScreen(bearer, branch, "tire-request", appointment)
        val loadedJobs = api.nativeScreen(bearer, branch, "tire-jobs")
        // If either screen does not answer ok, check throws IllegalStateException carrying the
        // jobs error, or else the form error. The catch below shows that message.
        check(text(loadedJobs, "ok") == "true" && text(loadedForm, "ok") == "true") { text(loadedJobs, "error").ifBlank { text(loadedForm, "error") } }
        form.value = loadedForm; jobs.value = loadedJobs; message.value = null
        withContext(Dispatchers.IO) { c.put("form", loadedForm); c.put("jobs", loadedJobs) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Shows the server's error when there is one. Otherwise, a blank or other failure shows an
        // offline note: "first load needs a connection" when nothing is cached, or "showing saved
        // jobs" when cached jobs are on screen.
        message.value = (e as? IllegalStateException)?.message?.takeIf { it.isNotBlank() }
            ?: if (jobs.value == null) "Для первой загрузки заявок нужна связь." else "Нет связи. Показаны сохранённые заявки."
    } finally {
        busy.value = false
    }
}

/**
 * Saves a tire operation on the phone (screen's action in fields), tries to send it at once and
 * refreshes the outbox snapshot. Returns false when it could not be saved or the CRM rejected it.
 */
internal suspend fun enqueue(
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    branch: Long,
    owner: MutableState<String>,
    message: MutableState<String?>,
    outboxSnapshot: MutableState<NativeJournalSnapshot?>,
    context: Context,
    ownerScope: String,
    api: MobileApi,
    bearer: String,
    initialAppointmentId: Long,
    draftKey: String,
    draft: MutableState<TireDraft>,
    form: MutableState<JsonObject?>,
    jobs: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>,
    screen: String,
    entity: String,
    label: String,
    fields: Map<String, String>,
): Boolean {
    // busy blocks the polling reload and the buttons while the operation is saved and sent, and is
    // cleared in finally.
    busy.value = true
    try {
        // Fails with "load first" when no load has opened the cache yet; the message is shown and
        // false is returned.
        val c = checkNotNull(cache.value) { "Сначала загрузите заявки" }
        // The operation is stored under the owner set by the last load. The returned id is used to
        // find it in the outbox.
        val id = withContext(Dispatchers.IO) { c.saveApiOperation(owner.value, branch, screen, label, entity, fields) }
        message.value = "Сохранено на телефоне. Отправка выполняется автоматически."
        try {
            withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The operation is already saved on the phone and goes out later.
        }
        outboxSnapshot.value = withContext(Dispatchers.IO) { c.snapshot(owner.value, branch) }
        // Only an entry marked rejected counts as failure. A pending entry, or no entry with this
        // id, returns true.
        if (outboxSnapshot.value?.entries?.firstOrNull { it.journal.id == id }?.state == "rejected") {
            // Shows the CRM's error for this operation, or clears the message when none is
            // recorded.
            message.value = outboxSnapshot.value?.errors?.get(id) ?: ""
            return false
        }
        return true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message ?: "Не удалось сохранить операцию"
        return false
    } finally {
        busy.value = false
    }
}

/** A job card's action ("tireStatus": tire-jobs with the action's fields), then the list is reloaded. */
internal suspend fun saveRequest(
    kind: String,
    ownerScope: String,
    draftKey: String,
    action: String,
    branch: Long,
    outboxSnapshot: MutableState<NativeJournalSnapshot?>,
    cache: MutableState<NativeCache?>,
    context: Context,
    api: MobileApi,
    bearer: String,
    initialAppointmentId: Long,
    draft: MutableState<TireDraft>,
    jobs: MutableState<JsonObject?>,
    form: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    owner: MutableState<String>,
    fields: Map<String, Any>,
) {
    // Only job status actions are handled. Any other kind throws IllegalStateException to the
    // caller.
    check(kind == "tireStatus")
    // JSON primitives are unwrapped, so JsonPrimitive(42) becomes "42", and other values use
    // toString. The action is added last, so it replaces any "action" already in fields.
    val values = fields.mapValues { (it.value as? JsonPrimitive)?.asString ?: it.value.toString() } + ("action" to action)
    // The outbox label names the job by its plate from the loaded list, such as "Шиномонтаж ·
    // 123ABC02", and falls back to the job id.
    val label = "Шиномонтаж · " + (jobs.value?.let { rows(it, "jobs") }?.firstOrNull { text(it, "id") == values["job_id"] }?.let { text(it, "plate_number") } ?: values["job_id"])
    // The list is reloaded only when the operation was saved and not rejected.
    if (enqueue(busy, cache, branch, owner, message, outboxSnapshot, context, ownerScope, api, bearer, initialAppointmentId, draftKey, draft, form, jobs, draftReady, "tire-jobs", "tire:job:${values["job_id"]}", label, values)) {
        reloadTires(ownerScope, context, branch, api, bearer, initialAppointmentId, busy, cache, owner, draftKey, draft, form, jobs, outboxSnapshot, draftReady, message)
    }
}

/**
 * A missing or non-numeric value gives 0.
 */
internal fun JsonObject.nativeLong(key: String): Long = text(key).toLongOrNull() ?: 0L

/**
 * For example, 0L.ifLongZero(5) is 5 and 7L.ifLongZero(5) is 7.
 */
internal fun Long.ifLongZero(other: Long): Long = if (this == 0L) other else this

/**
 * Unix time in whole seconds; the integer division drops the milliseconds.
 */
internal fun nativeNowSeconds(): Long = System.currentTimeMillis() / 1000
