/*
 * Renders two Compose screens backed by JSON from MobileApi: a vehicle catalog of makes and models
 * with search, make filter and a create/edit dialog, and a regulations list where each service
 * gets a control duration in minutes. Each screen first shows the copy stored in NativeCache under
 * a fixed key, then asks nativeScreen for fresh data and caches only replies whose "ok" is true.
 * Saves go through nativeSave with an operation_id. In demo mode, rows are built from
 * RequestFormResponse, nothing is fetched, and saving only shows a message. The small JsonObject
 * helpers read absent or malformed fields as empty values, and nativeFailure turns exceptions into
 * the on-screen error text.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.RequestFormResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Returns an empty string both for a missing key and for a JSON null, so callers compare against
 * "" rather than checking for null; a boolean true reads as "true", which is how the "ok" checks
 * work.
 */
internal fun JsonObject.text(key: String): String =
    get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

/**
 * A missing key or a non-array value gives an empty list, and non-object elements of the array are
 * dropped rather than failing the whole list.
 */
internal fun JsonObject.rows(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }.orEmpty()

internal fun JsonObject.objectOrNull(key: String): JsonObject? =
    get(key)?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * A server rejection shows the "error" text from the JSON error body when there is one; if the
 * body is absent, not a JSON object or has no usable "error", runCatching swallows the failure and
 * the message falls back to one carrying the HTTP status code. Any other exception is treated as
 * lost connectivity.
 */
private fun nativeFailure(e: Exception): String {
    if (e is HttpException) {
        val server = runCatching {
            JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject
        }.getOrNull()?.text("error")
        return if (!server.isNullOrBlank()) server
        else "Сервер не принял запрос (${e.code()})."
    }
    return "Нет связи с сервером. Введённые данные сохранены на экране. " +
        "Повторите проверку при восстановлении связи."
}

// Reloads the catalog with the current search text and make filter.
internal suspend fun loadVehicleCatalog(
    api: MobileApi,
    bearer: String,
    branch: Long,
    busyState: MutableState<Boolean>,
    queryState: MutableState<String>,
    makeState: MutableState<String>,
    resultState: MutableState<JsonObject?>,
    cache: NativeCache,
    errorState: MutableState<String>,
) {
    // These delegates read and write the caller's MutableState objects directly, so every
    // assignment below is seen by the composable that owns them.
    var busy by busyState
    val queryText by queryState
    val filterMake by makeState
    var payload by resultState
    var error by errorState
    busy = true
    try {
        // Both filters are sent as strings; "0" for make_id is the value the screen uses for all
        // makes.
        val response = api.nativeScreen(
            bearer, branch, "vehicles",
            mapOf("q" to queryText, "make_id" to filterMake),
        )
        // Only a successful reply replaces the payload and the cache; on a rejection the previous
        // payload stays on screen and only the error text changes.
        if (response.text("ok") == "true") {
            payload = response
            // The cache write runs on the IO dispatcher so it stays off the calling thread.
            withContext(Dispatchers.IO) { cache.put("vehicle-catalog", response) }
            error = ""
        } else {
            error = response.text("error")
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled instead of being reported as a
        // connection error by the general catch below.
        throw e
    } catch (e: Exception) {
        error = nativeFailure(e)
    } finally {
        // Runs on success, failure and cancellation alike, so the refresh button is never left
        // disabled.
        busy = false
    }
}

@Composable
internal fun NativeVehicleCatalog(
    api: MobileApi,
    bearer: String,
    branch: Long,
    cache: NativeCache,
    demo: Boolean,
    requestBootstrap: RequestFormResponse?,
) {
    // Keyed on cache so a different cache instance starts from an empty payload instead of showing
    // another cache's data.
    val payloadState = remember(cache) { mutableStateOf<JsonObject?>(null) }
    var payload by payloadState
    val queryState = remember { mutableStateOf("") }
    var queryText by queryState
    val makeState = remember { mutableStateOf("0") }
    var filterMake by makeState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val editState = remember { mutableStateOf<JsonObject?>(null) }
    var editing by editState
    val kindState = remember { mutableStateOf("") }
    var editType by kindState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val scope = rememberCoroutineScope()

    // Binds the screen's own states to loadVehicleCatalog so the save handler can reload with the
    // current query and make filter.
    suspend fun load() = loadVehicleCatalog(api, bearer, branch, busyState, queryState, makeState, payloadState, cache, errorState)

    // Keyed on branch: switching branch cancels a running load and starts again with the cached
    // copy followed by a network reload.
    LaunchedEffect(branch) {
        if (demo) return@LaunchedEffect
        // Whatever the cache holds (possibly null) is shown immediately, and load() then replaces
        // it if the server answers with ok.
        payload = withContext(Dispatchers.IO) { cache.get("vehicle-catalog", JsonObject::class.java) }
        load()
    }
    // Demo rows are converted to JsonObject in the same shape as server rows, so the rest of the
    // screen reads both through text() and rows().
    val makes = if (demo) {
        requestBootstrap?.makes.orEmpty().map {
            JsonObject().apply {
                addProperty("id", it.id)
                addProperty("name", it.name)
                addProperty("is_active", 1)
            }
        }
    } else {
        payload?.rows("makes").orEmpty()
    }
    val types = if (demo) {
        requestBootstrap?.vehicleTypes.orEmpty().map {
            JsonObject().apply {
                addProperty("id", it.id)
                addProperty("name", it.name)
            }
        }
    } else {
        payload?.rows("types").orEmpty()
    }
    val models = if (demo) {
        requestBootstrap?.models.orEmpty().map {
            JsonObject().apply {
                addProperty("id", it.id)
                addProperty("name", it.name)
                addProperty("make_id", it.makeId)
                addProperty("vehicle_type_id", it.vehicleTypeId)
                // The make name is copied into each demo model so the list label and the search
                // below, which both use make_name, work as with server data.
                addProperty("make_name", requestBootstrap?.makes?.firstOrNull { make -> make.id == it.makeId }?.name)
                addProperty("is_active", 1)
            }
        }
    } else {
        payload?.rows("models").orEmpty()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Field("Поиск", queryText, { queryText = it })
            Picker(
                "Марка",
                makes.firstOrNull { it.text("id") == filterMake }?.text("name") ?: "Все марки",
                listOf("0" to "Все марки") + makes.map { it.text("id") to it.text("name") },
            ) {
                filterMake = it
                scope.launch { loadVehicleCatalogAtPanelFour(demo, api, bearer, branch, busyState, queryState, makeState, payloadState, cache, errorState) }
            }
            Button(enabled = !busy && !demo, onClick = { scope.launch { loadVehicleCatalogAtPanelSix(demo, api, bearer, branch, busyState, queryState, makeState, payloadState, cache, errorState) } }) {
                Text(if (busy) "Загрузка…" else "Обновить")
            }
            if (error.isNotBlank()) Note(error)
        }
        // The popular list is shown only when both the make filter ("0") and the search text are
        // empty.
        if (filterMake == "0" && queryText.isBlank()) {
            // Without a filter the popular makes are offered for quick selection.
            val popular = payload?.rows("popular_makes")?.ifEmpty { null } ?: makes
            items(popular, key = { it.text("id") }) { make ->
                TextButton(onClick = VehicleRowClick(make, scope, makeState, demo, api, bearer, branch, busyState, queryState, payloadState, cache, errorState)) { Text(make.text("name")) }
            }
        } else {
            // The search matches against "make_name name", e.g. the query "cam" matches a model
            // named Camry under the make Toyota, in either case.
            val filtered = models.filter {
                (filterMake == "0" || it.text("make_id") == filterMake) &&
                    (queryText.isBlank() || "${it.text("make_name")} ${it.text("name")}".contains(queryText, ignoreCase = true))
            }
            items(filtered, key = { it.text("id") }) { model ->
                TextButton(onClick = {
                    editing = model
                    editType = "model"
                }) { Text("${model.text("make_name")} ${model.text("name")}") }
            }
        }
        item { NativeVehicleCatalogItemContent(editState, kindState) }
    }
    // A blank editType means no dialog; any other value opens it, and "model" selects the model
    // form while every other value gets the make form.
    val openType = editType
    if (openType.isNotBlank()) {
        // These states are keyed on the open type and the edited row, so opening the dialog for
        // another row resets the form instead of keeping old input.
        var name by remember(openType, editing) { mutableStateOf(editing?.text("name").orEmpty()) }
        // Because text() never returns null, the fallbacks here apply only when creating (editing
        // is null): the active make filter if set, otherwise the first make.
        var makeId by remember(openType, editing) { mutableStateOf(editing?.text("make_id") ?: filterMake.takeIf { it != "0" } ?: makes.firstOrNull()?.text("id").orEmpty()) }
        var typeId by remember(openType, editing) { mutableStateOf(editing?.text("vehicle_type_id") ?: types.firstOrNull()?.text("id").orEmpty()) }
        // A new item starts active (null differs from "0"), and since the checkbox appears only
        // while editing, new items are always sent as active.
        var active by remember(openType, editing) { mutableStateOf(editing?.text("is_active") != "0") }
        var saveError by remember(openType, editing) { mutableStateOf("") }
        // Not keyed, so it persists across dialog openings; the save coroutine's finally block is
        // what resets it.
        var saving by remember { mutableStateOf(false) }
        // Rebuilt on every recomposition from the current input; an existing row keeps its id,
        // while a new one sends "0".
        val fields = buildMap {
            put("action", if (openType == "model") "save_model" else "save_make")
            put("id", editing?.text("id") ?: "0")
            put("name", name)
            // An unchecked box omits is_active entirely instead of sending "0".
            if (active) put("is_active", "1")
            if (openType == "model") {
                put("make_id", makeId)
                put("vehicle_type_id", typeId)
            }
        }
        // Maps compare by content, so a retry of an unchanged form reuses the same operation_id,
        // while any edit to the fields produces a new one.
        val key = remember(fields) { UUID.randomUUID().toString() }
        AlertDialog(
            onDismissRequest = { if (!saving) editType = "" },
            confirmButton = {
                Button(enabled = !saving, onClick = {
                    if (demo) {
                        saveError = "В демонстрационном режиме справочник сервера не изменяется."
                        return@Button
                    }
                    saving = true
                    saveError = ""
                    scope.launch {
                        try {
                            val response = api.nativeSave(bearer, branch, "vehicles", fields + ("operation_id" to key))
                            if (response.text("ok") == "true") {
                                // The dialog closes and the catalog reloads inside the same
                                // coroutine, so saving stays true until that reload has also
                                // finished.
                                editType = ""
                                load()
                            } else saveError = response.text("error")
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The dialog stays open with the entered values so the user can retry.
                            saveError = nativeFailure(e)
                        } finally {
                            saving = false
                        }
                    }
                }) { Text(if (editing == null) "Создать" else "Сохранить") }
            },
            dismissButton = { TextButton(enabled = !saving, onClick = { editType = "" }) { Text("Отмена") } },
            title = { Text(if (openType == "model") if (editing == null) "Новая модель" else "Изменить модель" else if (editing == null) "Новая марка" else "Изменить марку") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (openType == "model") Picker("Марка", makes.firstOrNull { it.text("id") == makeId }?.text("name") ?: "Выберите", makes.map { it.text("id") to it.text("name") }) { makeId = it }
                    Field(if (openType == "model") "Модель" else "Название марки", name, { name = it })
                    if (openType == "model") Picker("Тип кузова", types.firstOrNull { it.text("id") == typeId }?.text("name") ?: "Выберите", types.map { it.text("id") to it.text("name") }) { typeId = it }
                    // The active toggle is offered only for existing rows; see the defaulting of
                    // active above.
                    if (editing != null) Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = active, onCheckedChange = { active = it })
                        Text(if (openType == "model") "Модель активна" else "Марка активна")
                    }
                    if (saveError.isNotBlank()) Note(saveError)
                }
            },
        )
    }
}

@Composable
internal fun NativeRegulations(
    api: MobileApi,
    bearer: String,
    branch: Long,
    cache: NativeCache,
    demo: Boolean,
    requestBootstrap: RequestFormResponse?,
) {
    var payload by remember(cache) { mutableStateOf<JsonObject?>(null) }
    // A fresh map per branch, holding the edited duration text per service id; it is what the
    // fields, the validation and the unsaved-change notes all read.
    val values = remember(branch) { mutableStateMapOf<String, String>() }
    var query by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(branch) {
        // Outside demo mode the cached regulations are shown first, and their durations seed the
        // edit map before the network reply arrives.
        if (!demo) payload = withContext(Dispatchers.IO) { cache.get("regulations", JsonObject::class.java) }
        payload?.rows("services")?.forEach { values[it.text("id")] = it.text("duration_minutes") }
        if (demo) return@LaunchedEffect
        try {
            val response = api.nativeScreen(bearer, branch, "regulations")
            if (response.text("ok") == "true") {
                payload = response
                withContext(Dispatchers.IO) { cache.put("regulations", response) }
                // Cleared before refilling so services missing from the new reply drop out and
                // every value matches the server, discarding earlier edits.
                values.clear()
                response.rows("services").forEach { values[it.text("id")] = it.text("duration_minutes") }
            } else error = response.text("error")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = nativeFailure(e)
        }
    }
    // In demo mode the payload stays null, so the list comes from the bootstrap services while the
    // edit map starts empty.
    val services = if (demo) requestBootstrap?.services.orEmpty().map {
        JsonObject().apply {
            addProperty("id", it.id)
            addProperty("name", it.name)
            addProperty("duration_minutes", it.durationMinutes)
            addProperty("category", it.category)
        }
    } else payload?.rows("services").orEmpty()
    // Each entry becomes a form-style key, e.g. service id 7 with "30" gives "duration[7]" to
    // "30".
    val fields = values.mapKeys { "duration[${it.key}]" }
    // As in the catalog dialog, an unchanged set of durations keeps its operation_id across
    // retries.
    val key = remember(fields) { UUID.randomUUID().toString() }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
        ) {
            item {
                Text("Контрольные сроки работ были вынесены в отдельный справочник.", color = Muted)
                Field("Поиск услуги", query, { query = it })
                if (error.isNotBlank()) Note(error)
            }
            items(
                services.filter { it.text("name").contains(query, ignoreCase = true) },
                key = { it.text("id") },
            ) { service ->
                val id = service.text("id")
                Card(Modifier.padding(vertical = 5.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(service.text("name"), fontWeight = FontWeight.Bold)
                        Text(
                            service.text("category").ifBlank { "Услуга" },
                            color = Muted,
                        )
                        Field(
                            "Контрольное время, мин",
                            values[id].orEmpty(),
                            { values[id] = it.filter(Char::isDigit) },
                        )
                        // Compared with the last payload, not with the cache; a service absent
                        // from the payload counts as changed once it has a value.
                        val current = payload?.rows("services")
                            ?.firstOrNull { it.text("id") == id }
                        if (current?.text("duration_minutes") != values[id]) {
                            Note("Изменение не сохранено.")
                        }
                    }
                }
            }
        }
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            enabled = !saving && services.isNotEmpty(),
            onClick = {
                if (demo) {
                    error = "В демонстрационном режиме регламент сервера не изменяется."
                    return@Button
                }
                if (values.values.any { it.toIntOrNull() !in 5..600 }) {
                    error = "Для каждой услуги укажите время от 5 до 600 минут."
                    return@Button
                }
                saving = true
                scope.launch {
                    // Cleared inside the coroutine, so the validation message stays until a
                    // request actually starts.
                    error = ""
                    try {
                        val response = api.nativeSave(bearer, branch, "save_regulations", fields + ("operation_id" to key))
                        if (response.text("ok") == "true") {
                            // The reply becomes the new payload but the edit map is kept, so the
                            // unsaved note clears only where the reply's duration_minutes equals
                            // the entered text.
                            payload = response
                            withContext(Dispatchers.IO) { cache.put("regulations", response) }
                        } else error = response.text("error")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error = nativeFailure(e)
                    } finally {
                        // Reset in finally so the button is re-enabled after success, rejection or
                        // cancellation.
                        saving = false
                    }
                }
            },
        ) { Text(if (saving) "Сохранение…" else "Сохранить регламент") }
    }
}
