/*
 * Renders a tire-service day planner (or, with onlineOnly, a list of new online requests) from a
 * JSON screen API, plus a form for booking time on a post. All screen state lives in remembered
 * holders inside the composable. Reads go through nativeTirePlannerContentLoad and writes through
 * nativeTirePlannerContentSave, and both take one shared Mutex around their server calls so a load
 * and a save request do not run at once. Data is reloaded after a debounced date or point change,
 * when the screen reaches STARTED, and after every successful save. The booking draft is read once
 * from a cache scoped to owner and branch, and each edit writes it back after a short delay.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeTireRules
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CancellationException
import retrofit2.HttpException

@Composable
fun NativeTirePlanner(
    api: MobileApi,
    bearer: String,
    branch: Long,
    ownerScope: String,
    onAppointment: (Long, Long) -> Unit,
    onBack: () -> Unit,
    initialBranch: Long = branch,
    initialDate: String = LocalDate.now().toString(),
    onlineOnly: Boolean = false,
) {
    // Keying on these inputs discards every remembered value when one changes. Switching branch,
    // for example, drops the old payload, filter and draft, and builds a new cache for the new
    // branch scope.
    key(ownerScope, branch, initialBranch, initialDate, onlineOnly) {
        NativeTirePlannerContent(api, bearer, branch, ownerScope, onAppointment, onBack, initialBranch, initialDate, onlineOnly)
    }
}

@Composable
private fun NativeTirePlannerContent(api: MobileApi, bearer: String, branch: Long, ownerScope: String, onAppointment: (Long, Long) -> Unit, onBack: () -> Unit, initialBranch: Long = branch, initialDate: String = LocalDate.now().toString(), onlineOnly: Boolean = false) {
    val context = LocalContext.current
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val actionGate = remember { Mutex() }
    // The cache name joins the owner/branch storage scope with ":planner", so drafts of different
    // branches or owners are kept apart.
    val cache = remember { NativeCache(context, NativeTireRules.storageScope(ownerScope, branch) + ":planner") }
    // state holds the last screen payload the server accepted; boot holds the "tire-request"
    // payload that supplies the vehicle catalog for the create form.
    val state = remember { mutableStateOf<JsonObject?>(null) }
    val boot = remember { mutableStateOf<JsonObject?>(null) }
    val date = remember { mutableStateOf(initialDate) }
    val filter = remember { mutableLongStateOf(initialBranch) }
    val track = remember { mutableStateOf("booking") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val showSchedule = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(TireBookingDraft()) }
    // Stays false until the stored draft has been read; it gates both draft saving and the create
    // button.
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Reads on the IO dispatcher; a null result falls back to an empty draft.
        draft.value = withContext(Dispatchers.IO) { nativeTirePlannerLoadDraft(cache) } ?: TireBookingDraft()
        loaded.value = true
    }
    LaunchedEffect(date.value, filter.longValue) {
        // A date that does not parse sends no request.
        if (runCatching { LocalDate.parse(date.value) }.isFailure) return@LaunchedEffect
        // The effect restarts on every date or filter change and cancels a pending delay, so
        // tapping "Завтра" three times quickly sends one request, for the final date.
        delay(250)
        nativeTirePlannerContentLoad(actionGate, api, bearer, branch, onlineOnly, busy, date, filter, state, message, boot)
    }
    LaunchedEffect(lifecycleOwner) {
        // Reload each time the screen is started again.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The immediate reload is skipped while a request is running or the create form is
            // open, but the polling call still starts in both cases.
            if (!busy.value && !creating.value) nativeTirePlannerContentLoad(actionGate, api, bearer, branch, onlineOnly, busy, date, filter, state, message, boot)
            nativeTirePlannerPoll(busy, creating, actionGate, api, bearer, branch, onlineOnly, date, filter, state, message, boot)
        }
    }
    LaunchedEffect(draft.value, loaded.value) {
        // Without the loaded check, the default empty draft could overwrite the stored one before
        // the initial read finishes.
        if (!loaded.value) return@LaunchedEffect; delay(250)
        withContext(Dispatchers.IO) { nativeTirePlannerSaveDraft(cache, draft) }
    }
    // Sends the row's id and revision with the target status; the save helper builds its operation
    // key from these, so resending the same transition on the same revision reuses one operation
    // id.
    fun status(row: JsonObject, pointBranch: Long, next: String) = scope.launch {
        nativeTirePlannerContentSave(actionGate, busy, cache, draft, api, bearer, message, branch, onlineOnly, date, filter, state, boot, pointBranch, mapOf("action" to "status", "id" to row.text("id"), "status" to next, "revision" to row.text("revision")))
    }
    // System back closes the create form first and leaves the screen only when the form is not
    // open.
    BackHandler { if (creating.value) creating.value = false else onBack() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { if (creating.value) creating.value = false else onBack() }) { Text("Назад") }
        Heading(if (onlineOnly) "Новые онлайн-заявки" else "Планер на день")
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Note(message.value)
        if (!creating.value && !onlineOnly) {
            // Flags come back as text and are compared with "true"; any other value, or no payload
            // yet, hides the schedule controls.
            if (state.value?.text("can_manage_schedule") == "true") {
                Button(onClick = { showSchedule.value = !showSchedule.value }, enabled = !busy.value) { Text(if (showSchedule.value) "Скрыть графики" else "График работы всех точек") }
                if (showSchedule.value) state.value?.rows("branches")?.forEach { point ->
                    NativeTirePointSchedule(point, busy.value) { fields ->
                        scope.launch { NativeTirePlannerSave(point, mapOf("action" to "settings", "branch_id" to point.text("id")) + fields, actionGate, busy, cache, draft, api, bearer, message, branch, onlineOnly, date, filter, state, boot) }
                    }
                }
            }
        }
        if (!creating.value) {
            val points = state.value?.rows("branches") ?: emptyList()
            // With filter 0 this reads "Все доступные точки"; a non-zero id absent from the
            // branches list, for example before the first load, shows "Текущая точка".
            val pointName = if (filter.longValue != 0L) points.find { it.text("id") == filter.longValue.toString() }?.text("name") ?: "Текущая точка" else "Все доступные точки"
            Picker("Точка", pointName, listOf("0" to "Все доступные точки") + points.map { it.text("id") to it.text("name") }) { filter.longValue = it.toLong() }
            if (!onlineOnly) CalendarDateButton("Дата", date.value) { date.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // runCatching leaves the date unchanged when the current text is not a valid ISO
                // date.
                TextButton({ runCatching { date.value = LocalDate.parse(date.value).minusDays(1).toString() } }, enabled = !busy.value) { Text("Вчера") }
                TextButton({ scope.launch { nativeTirePlannerContentLoad(actionGate, api, bearer, branch, onlineOnly, busy, date, filter, state, message, boot) } }, enabled = !busy.value) { Text("Обновить") }
                TextButton({ runCatching { date.value = LocalDate.parse(date.value).plusDays(1).toString() } }, enabled = !busy.value) { Text("Завтра") }
            }
            Picker("Пост", if (track.value == "booking") "По записи" else "Живая очередь", listOf("booking" to "По записи", "live" to "Живая очередь")) { track.value = it }
            if (!onlineOnly && state.value?.text("can_create") == "true") Button({ creating.value = true }, enabled = !busy.value && boot.value != null && loaded.value) { Text("Создать запись") }
            if (state.value?.text("truncated") == "true") Note("Записей много. Выберите одну точку, чтобы увидеть её расписание целиком.")
            // Rows show only when the payload's date and branch_filter match the current
            // selection, so data for a previous date or point stays hidden while its replacement
            // loads. Online mode skips the date and lane checks.
            val rows = state.value?.takeIf { onlineOnly || it.text("date") == date.value }?.takeIf { it.text("branch_filter") == filter.longValue.toString() }?.rows("appointments").orEmpty().filter { onlineOnly || it.text("lane") == track.value }
            rows.forEach { row ->
                Panel {
                    // For a starts_at shaped "YYYY-MM-DDTHH:MM:SS", online mode shows
                    // "YYYY-MM-DDTHH:MM" and the day view shows only "HH:MM".
                    Text("${if (onlineOnly) row.text("starts_at").take(16) else row.text("starts_at").drop(11).take(5)} · ${row.text("branch_name")}", fontWeight = FontWeight.Bold)
                    Text("${row.text("customer_name")} · ${row.text("phone")}")
                    Text("${row.text("vehicle_make")} · ${row.text("plate_number").ifBlank { "Без номера" }}")
                    Text(state.value?.getAsJsonObject("status_labels")?.text(row.text("status")) ?: "")
                    if (row.text("source") == "online") Text("Онлайн-запись")
                    val current = row.text("status")
                    // Each status action targets the appointment's own branch, which can differ
                    // from the current working branch when all points are shown.
                    val point = row.text("branch_id").toLong()
                    // Status moves only forward, from requested to confirmed to arrived; cancel is
                    // offered only before arrival.
                    if (state.value?.text("can_create") == "true" && current == "requested") Button({ status(row, point, "confirmed") }, enabled = !busy.value) { Text("Подтвердить") }
                    if (state.value?.text("can_create") == "true" && current == "confirmed") Button({ status(row, point, "arrived") }, enabled = !busy.value) { Text("Клиент приехал") }
                    if (state.value?.text("can_create") == "true" && current == "arrived") {
                        val tireJob = row.text("tire_job_id")
                        // A blank or "0" tire_job_id means no work order is linked yet; the
                        // callback gets the appointment's branch and id.
                        if (tireJob.isBlank() || tireJob == "0") Button({ onAppointment(point, row.text("id").toLong()) }, enabled = !busy.value) { Text("Добавить заказ-наряд") }
                    }
                    if (state.value?.text("can_create") == "true" && (current == "requested" || current == "confirmed")) TextButton({ status(row, point, "cancelled") }, enabled = !busy.value) { Text("Отменить") }
                }
            }
            // Shown only after a payload exists, so an empty list during the first load shows no
            // note.
            if (state.value != null && rows.isEmpty()) Note("На выбранную дату записей на этот пост нет.")
        } else {
            Note("Новая запись создаётся в текущей рабочей точке. Для другой точки сначала переключите её в шапке приложения.")
            val vehicle = draft.value.vehicle
            val catalog = boot.value?.let { tireVehicleCatalog(it) }
            // Input is cut to the length of "YYYY-MM-DD" and, below, "HH:MM"; validity is checked
            // separately through parsing.
            Field("Дата, ГГГГ-ММ-ДД", draft.value.date, { draft.value = draft.value.copy(date = it.take(10)) })
            Field("Время, ЧЧ:ММ", draft.value.time, { draft.value = draft.value.copy(time = it.take(5)) })
            Picker("Длительность", "${draft.value.duration} мин", listOf(15, 30, 45, 60, 90, 120, 180, 240).map { it.toString() to "$it мин" }) { draft.value = draft.value.copy(duration = it) }
            Picker("Пост", if (vehicle.lane == "booking") "По записи" else "Живая очередь", listOf("booking" to "По записи", "live" to "Живая очередь")) { draft.value = draft.value.copy(vehicle = vehicle.copy(lane = it)) }
            PhoneField("Телефон", vehicle.client.phone) { draft.value = draft.value.copy(vehicle = vehicle.copy(client = vehicle.client.copy(vehicle.client.name, it, false))) }
            Field("Имя клиента", vehicle.client.name, { draft.value = draft.value.copy(vehicle = vehicle.copy(client = vehicle.client.copy(name = it))) })
            if (catalog != null) TireVehicleFields(catalog, vehicle) { draft.value = draft.value.copy(vehicle = it) }
            Field("Комментарий", vehicle.client.notes, { draft.value = draft.value.copy(vehicle = vehicle.copy(client = vehicle.client.copy(notes = it.take(500)))) })
            val fixedPlate = tirePlateFormat(vehicle)
            val plateError = NativeTireRules.plateError(fixedPlate, vehicle.client.plate, vehicle.plateCountry, vehicle.nonstandard)
            // A custom vehicle needs both make and model typed as text; a catalog vehicle needs
            // positive make and model ids.
            val vehicleOk = if (vehicle.customVehicle) vehicle.client.makeText.isNotBlank() && vehicle.client.modelText.isNotBlank() else vehicle.client.make > 0 && vehicle.client.model > 0
            plateError?.let { Note(it) }
            // Creation also needs the boot catalog, a valid phone, no plate error, and a draft
            // date and time that parse as ISO values.
            val valid = !busy.value && catalog != null && vehicle.client.name.isNotBlank() &&
                NativeTireRules.validPhone(vehicle.client.phone) && plateError == null && vehicleOk &&
                runCatching { LocalDate.parse(draft.value.date); LocalTime.parse(draft.value.time) }.isSuccess
            // The booking goes out as the flat fields of nativeTirePlannerSubmit; the form closes only on a confirmed save.
            Button(NativeTirePlannerCreateBooking(scope, branch, vehicle, fixedPlate, draft, actionGate, busy, cache, api, bearer, message, onlineOnly, date, filter, state, boot, creating), enabled = valid) { Text("Создать время на посту") }
        }
    }
}

/**
 * Fetches the planner or online screen for the selected date and point filter and stores it in
 * state. The boot payload is fetched once, the first time the server allows creating. The whole
 * call runs inside the gate, and busy stays true until it ends.
 */
internal suspend fun nativeTirePlannerContentLoad(
    gate: Mutex,
    api: MobileApi,
    bearer: String,
    branch: Long,
    onlineOnly: Boolean,
    busy: MutableState<Boolean>,
    date: MutableState<String>,
    filter: MutableLongState,
    state: MutableState<JsonObject?>,
    message: MutableState<String>,
    boot: MutableState<JsonObject?>,
) {
    gate.withLock {
        busy.value = true
        val screenKey = if (onlineOnly) "tire-online" else "tire-planner"
        try {
            val payload = api.nativeScreen(bearer, branch, screenKey, mapOf("date" to date.value, "branch" to filter.longValue.toString()))
            // A payload without ok == "true" throws, so it takes the generic failure path and the
            // previous state stays on screen.
            if (payload.text("ok") != "true") error(payload.text("error")); state.value = payload; message.value = ""
            // A failed boot fetch is ignored here, and the create button stays disabled until a
            // later load succeeds.
            if (payload.text("can_create") == "true" && boot.value == null) api.nativeScreen(bearer, branch, "tire-request").takeIf { it.text("ok") == "true" }?.let { boot.value = it }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine, such as a restarted date effect, stops the
            // load and shows no error.
            throw e
        } catch (e: Exception) {
            // On 401 or 403 the cached payload is cleared so data the user may no longer see is
            // hidden; other failures keep it.
            if (e is HttpException && e.code() in listOf(401, 403)) state.value = null
            message.value = "Не удалось обновить планер. Проверьте связь и повторите."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Sends one planner action (draft "save", point "settings", or a status change) with a repeatable
 * operation id. Returns true only when the server answers ok, and then reloads the screen.
 */
internal suspend fun nativeTirePlannerContentSave(
    gate: Mutex,
    busy: MutableState<Boolean>,
    cache: NativeCache,
    draft: MutableState<TireBookingDraft>,
    api: MobileApi,
    bearer: String,
    message: MutableState<String>,
    branch: Long,
    onlineOnly: Boolean,
    date: MutableState<String>,
    filter: MutableLongState,
    state: MutableState<JsonObject?>,
    boot: MutableState<JsonObject?>,
    saveBranch: Long,
    fields: Map<String, String>,
): Boolean {
    // busy is set before the gate is taken, so the buttons are disabled while this save waits
    // behind a running load.
    busy.value = true
    return try {
        // The operation id is stored durably, so a repeated send reuses it.
        val recoveryId = withContext(Dispatchers.IO) {
            // Each action maps to a stable key. Settings use a SHA-256 hex digest of the sorted
            // fields, so identical settings for a point give the same key. A status change keys on
            // branch, id, revision and target status.
            val operationKey = when (fields["action"]) {
                "save" -> { cache.putDurable("draft", draft.value); "planner-save:${draft.value.operationId}" }
                "settings" -> "planner-settings:$saveBranch:${MessageDigest.getInstance("SHA-256").digest(fields.toSortedMap().toString().toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }}"
                else -> "planner-status:$saveBranch:${fields["id"]}:${fields["revision"]}:${fields["status"]}"
            }
            cache.durableOperationId(operationKey)
        }
        // Only one request goes to the server at a time.
        val response = gate.withLock { api.nativeSave(bearer, saveBranch, "tire-planner", fields + ("operation_id" to recoveryId)) }
        // On success the reload runs after the gate is released; calling it inside withLock would
        // wait on the same Mutex.
        if (response.text("ok") != "true") { message.value = response.text("error"); false }
        else { message.value = response.text("message"); nativeTirePlannerContentLoad(gate, api, bearer, branch, onlineOnly, busy, date, filter, state, message, boot); true }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // For an HTTP error the server's JSON "error" field is shown if the body parses; otherwise
        // a retry message is shown.
        message.value = (failure as? HttpException)?.let { http -> runCatching { JsonParser.parseString(http.response()?.errorBody()?.string()).asJsonObject.text("error") }.getOrNull() } ?: ""
        if (message.value.isBlank()) message.value = "Подтверждение не получено. Повторите отправку: дубль записи не создастся."
        false
    } finally {
        busy.value = false
    }
}

/**
 * Starts nativeTirePlannerSubmit in the given scope and returns at once, so callers get no result.
 * Success or failure reaches the UI only through the passed state holders.
 */
fun createTirePlannerBooking(
    scope: CoroutineScope, branch: Long, tireDraft: TireDraft, plateFormat: String, bookingDraft: MutableState<TireBookingDraft>, gate: Mutex,
    busy: MutableState<Boolean>, cache: NativeCache, api: MobileApi, bearer: String, message: MutableState<String>, onlineOnly: Boolean,
    date: MutableState<String>, filter: MutableLongState, data: MutableState<JsonObject?>, form: MutableState<JsonObject?>, creating: MutableState<Boolean>,
) {
    scope.launch { nativeTirePlannerSubmit(branch, tireDraft, plateFormat, bookingDraft, gate, busy, cache, api, bearer, message, onlineOnly, date, filter, data, form, creating) }
}
