/*
 * Shows a vehicle's service book and lets the user add records to it. The screen first shows the
 * cached copy, then loads fresh data from the server and writes it back to the cache. The
 * composable keeps the data, busy flag, message, form mode and form fields in remembered Compose
 * state. The private load function is the only place that replaces the data and the cache. Saving
 * sends an operation id that stays the same across retries of an identical payload, and a
 * confirmed save reloads the list.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import retrofit2.HttpException

@Composable
fun NativeServiceBook(api: MobileApi, bearer: String, branch: Long, customer: String, vehicle: String, cache: NativeCache, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The key includes both customer and vehicle, so each vehicle's book is cached on its own.
    val cacheKey = "service-book:$customer:$vehicle"
    val state = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val adding = remember { mutableStateOf(false) }
    // The date defaults to today in ISO form (for example 2024-03-05), which matches the field's
    // ГГГГ-ММ-ДД hint. The record type defaults to "other" and the provider name is prefilled.
    val form = remember { mutableStateMapOf("record_type" to "other", "service_date" to LocalDate.now().toString(), "provider_name" to "Acme Service") }
    // Keyed by the whole payload map, so changing any field gives a new id. This is a plain map,
    // not snapshot state, so updating it never triggers recomposition.
    val operationIds = remember { mutableMapOf<Map<String, String>, String>() }
    // Runs again only when vehicle changes. A change of customer alone does not reload.
    LaunchedEffect(vehicle) {
        busy.value = true
        // The cached copy is shown before the network call, so something is visible offline.
        state.value = withContext(Dispatchers.IO) { cache.get(cacheKey, JsonObject::class.java) }
        try {
            load(api, bearer, branch, customer, vehicle, state, cache, cacheKey)
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen cancels the load instead of showing the offline
            // message.
            throw e
        } catch (e: Exception) {
            // On 401 or 403 the cached data is cleared so it is not shown. Any other failure keeps
            // the cached records on screen.
            message.value = if (e is HttpException && e.code() in listOf(401, 403)) { state.value = null; "Нет доступа к сервисной книжке." } else "Нет связи. Показаны ранее загруженные записи."
        } finally {
            busy.value = false
        }
    }
    BackHandler {
        // Back first closes the form and only leaves the screen from the list, like the Назад
        // button.
        if (adding.value) adding.value = false else onBack()
    }
    // The scroll state is recreated whenever adding flips, so both the form and the list open at
    // the top.
    Column(Modifier.fillMaxSize().verticalScroll(remember(adding.value) { ScrollState(0) }).padding(16.dp), Arrangement.Top, Alignment.Start) {
        TextButton(onClick = { if (adding.value) adding.value = false else onBack() }) { Text("Назад") }
        Heading("Сервисная книжка")
        state.value?.getAsJsonObject("vehicle")?.let { Text("${text(it, "make_text")} ${text(it, "model_text")} · ${text(it, "plate_number")}") }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Note(message.value)
        state.value?.let { data ->
            if (adding.value) {
                val types = data.getAsJsonObject("types").entrySet().map { it.key to text(it.value.asJsonObject, "label") }
                Picker("Тип", types.firstOrNull { it.first == form["record_type"] }?.second ?: "Выберите", types) { form["record_type"] = it }
                listOf(
                    "service_date" to "Дата · ГГГГ-ММ-ДД", "title" to "Название", "mileage_km" to "Пробег, км", "amount" to "Стоимость, ₸",
                    "materials" to "Материалы / работы", "provider_name" to "Точка / исполнитель", "notes" to "Комментарий",
                    "next_service_date" to "Следующая дата · ГГГГ-ММ-ДД", "next_service_mileage_km" to "Следующий пробег"
                ).forEach { (key, label) -> Field(label, form[key].orEmpty()) { form[key] = it } }
                // toMap copies the form, so later edits cannot change a payload already used as a
                // map key.
                Button(onClick = {
                    val save = form.toMap() + mapOf("action" to "add_record", "customer_id" to customer, "vehicle_id" to vehicle)
                    scope.launch {
                        busy.value = true
                        try {
                            // A retried identical payload keeps its operation id
                            val operationId = operationIds.getOrPut(save) { UUID.randomUUID().toString() }
                            // operation_id is added after the lookup so it is not part of the key.
                            api.nativeSave(bearer, branch, "service-book", save + ("operation_id" to operationId)).also {
                                // A reply without ok "true" keeps the form open with the server's
                                // error. The id is kept, so resending the same payload reuses it.
                                if (text(it, "ok") != "true") {
                                    message.value = text(it, "error")
                                } else {
                                    // Dropped after confirmation so a later identical record gets
                                    // a fresh id.
                                    operationIds.remove(save)
                                    adding.value = false
                                    // The save is confirmed, so a failed reload keeps the list as it was
                                    // and still shows the save's message.
                                    try { load(api, bearer, branch, customer, vehicle, state, cache, cacheKey) } catch (e: CancellationException) { throw e } catch (e: Exception) { }
                                    message.value = text(it, "message")
                                }
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The error body is parsed for an "error" field. A missing body or
                            // unparsable JSON gives "", and non-HTTP failures also give "".
                            message.value = if (e is HttpException) runCatching { text(JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject, "error") }.getOrDefault("") else ""
                            // A blank message falls back to this generic text. The operation id
                            // stays mapped, so a retry with unchanged fields sends the same id.
                            if (message.value.isBlank()) message.value = "Подтверждение не получено. Повторите сохранение при наличии связи."
                        } finally {
                            busy.value = false
                        }
                    }
                }, enabled = !busy.value) { Text("Сохранить") }
            } else {
                Button(onClick = { adding.value = true }, enabled = !busy.value) { Text("Добавить запись") }
                // The reminders panel appears only when the list is non-empty.
                if (rows(data, "reminders").isNotEmpty()) Panel { Heading("Следующее обслуживание"); rows(data, "reminders").forEach { Text(text(it, "reminder_text")) } }
                Heading("История")
                rows(data, "records").forEach { record -> Panel {
                    Text("${text(record, "service_date")} · ${text(record, "title")}", fontWeight = FontWeight.Bold)
                    /**
                     * "crm" and "customer" get their own labels, and any other source, including
                     * blank, shows as Система.
                     */
                    Text(if (text(record, "source") == "crm") "Подтверждено CRM" else if (text(record, "source") == "customer") "Запись клиента" else "Система")
                    /**
                     * Optional fields are listed only when their text is non-blank.
                     */
                    listOf("mileage_km" to "Пробег", "amount" to "Стоимость", "provider_name" to "Исполнитель", "materials" to "Материалы", "notes" to "Комментарий", "next_service_date" to "Следующая дата", "next_service_mileage_km" to "Следующий пробег").forEach { (k, l) -> if (text(record, k).isNotBlank()) Text("$l: ${text(record, k)}") }
                } }
                if (rows(data, "records").isEmpty()) Note("Сервисная книжка пока пуста")
            }
        }
    }
}

/**
 * If the reply's ok is not "true", load throws with the server's error text before anything is
 * assigned, so both state and cache stay unchanged. Callers turn the exception into a message or
 * ignore it.
 */
private suspend fun load(api: MobileApi, bearer: String, branch: Long, customer: String, vehicle: String, state: MutableState<JsonObject?>, cache: NativeCache, cacheKey: String) {
    val response = api.nativeScreen(bearer, branch, "service-book", mapOf("customer_id" to customer, "vehicle_id" to vehicle))
    if (text(response, "ok") != "true") throw IllegalStateException(text(response, "error"))
    state.value = response
    // The cache is written off the main thread, after state is updated, so the screen does not
    // wait for the write.
    withContext(Dispatchers.IO) { cache.put(cacheKey, response) }
}
