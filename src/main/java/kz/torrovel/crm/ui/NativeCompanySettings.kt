/*
 * A Compose screen that lists a branch's client companies, opens a form to create or edit one, and
 * deletes one after confirmation, all through the "settings-companies" calls of MobileApi. The
 * loaded reply sits in data. Editing picks the view: null shows the list, and an object shows the
 * form, where an empty object means a new company. Busy disables controls while a request runs,
 * and error shows both failures and the server's success messages. Each successful save or delete
 * closes the form and then reloads the list, and a failed reload replaces the success message.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import retrofit2.HttpException

/**
 * onAccount receives either "0" from the guest button or the id of the company open in the form.
 */
@Composable
fun NativeCompanySettings(
    api: MobileApi,
    bearer: String,
    branch: Long,
    onBack: () -> Unit,
    onAccount: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Data and editing are keyed on branch, so switching branch drops the list and any open form.
    val data = remember(branch) { mutableStateOf<JsonObject?>(null) }
    val editing = remember(branch) { mutableStateOf<JsonObject?>(null) }
    // Busy, deleting and error are not keyed on branch, so they carry over a branch switch.
    val busy = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // One operation id per distinct payload, reused when the same payload is sent again
    val operationIds = remember(branch) { mutableMapOf<Map<String, String>, String>() }
    // Loads on first composition and again on every branch change. Cancellation is rethrown so
    // that leaving the screen is not reported as an error.
    LaunchedEffect(branch) {
        busy.value = true
        try { loadCompanies(api, bearer, branch, data) }
        catch (exception: CancellationException) { throw exception }
        catch (exception: Exception) { error.value = errorMessage(exception) }
        finally { busy.value = false }
    }
    // Back first closes the form and any open delete dialog, and only leaves the screen when the
    // list is showing.
    BackHandler(enabled = true) { if (editing.value != null) { editing.value = null; deleting.value = false } else onBack() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), Arrangement.Top, Alignment.Start) {
        TextButton({ if (editing.value != null) editing.value = null else onBack() }, enabled = !busy.value) { Text("Назад") }
        Heading("Компании")
        Note("Компании-клиенты автомойки, которые обслуживаются по договору и оплачивают услуги безналично.")
        Button({ onAccount("0") }, Modifier.fillMaxWidth()) { Text("Личный счет гостя, только просмотр") }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Note(error.value)
        val current = editing.value
        if (current == null) {
            // The new-company button appears only when the reply's "can_edit" text is exactly
            // "true".
            if (data.value?.text("can_edit") == "true") Button({ editing.value = JsonObject(); error.value = "" }) { Text("Новая компания") }
            data.value?.rows("companies")?.forEach { company ->
                val contract = company.text("contract_no").let { if (it.isBlank()) "Без номера договора" else "Договор $it" }
                val status = if (company.text("is_active") == "0") " · неактивна" else ""
                MenuButton(company.text("name"), "$contract$status") { editing.value = company; error.value = "" }
            }
            // Retry is offered only while nothing has loaded yet, so a failed reload after data
            // arrived keeps the old list without this button.
            if (data.value == null) TextButton({
                scope.launch {
                    busy.value = true
                    try { loadCompanies(api, bearer, branch, data) }
                    catch (exception: CancellationException) { throw exception }
                    catch (exception: Exception) { error.value = errorMessage(exception) }
                    finally { busy.value = false }
                }
            }, enabled = !busy.value) { Text("Повторить") }
        } else {
            if (current.text("id").isNotBlank()) Button({ onAccount(current.text("id")) }, Modifier.fillMaxWidth()) { Text("Личный счет компании") }
            // The six editable values are copied into a state map keyed on the selected object, so
            // choosing another company rebuilds the form from that company.
            val fields = remember(current) { mutableStateMapOf<String, String>().apply { listOf("name", "bin", "contract_no", "contact_name", "phone", "notes").forEach { put(it, current.text(it)) } } }
            val active = remember(current) { mutableStateOf(current.text("is_active") != "0") }
            // The BIN field keeps only digits and at most 12 of them, so typing "12-34 567" stores
            // "1234567".
            listOf("name" to "Название компании", "bin" to "БИН", "contract_no" to "№ договора", "contact_name" to "Контактное лицо", "phone" to "Телефон", "notes" to "Комментарий").forEach { (key, label) ->
                Field(label, fields[key].orEmpty()) { value -> fields[key] = if (key == "bin") value.filter(Char::isDigit).take(12) else value }
            }
            SettingsCheck("Активная компания", active.value) { active.value = it }
            val bin = fields["bin"].orEmpty()
            // Save needs a non-blank name and a BIN that is either empty or exactly 12 digits. An
            // 11-digit BIN keeps the button disabled.
            val saveEnabled = !busy.value && fields["name"].orEmpty().isNotBlank() && (bin.isBlank() || bin.length == 12)
            Button({
                scope.launch {
                    busy.value = true
                    try {
                        // Id and is_active are added after the fields, so they override any
                        // same-named entry. A new company sends its blank id.
                        val payload = fields.toMap() + ("id" to current.text("id")) + ("is_active" to if (active.value) "1" else "0")
                        val request = payload.toMap()
                        // A retry of the same payload, for example after lost connectivity, reuses
                        // the earlier operation id. Changing any field produces a different map
                        // and so a new id.
                        val operation = operationIds.getOrPut(request) { UUID.randomUUID().toString() }
                        val response = api.nativeSave(bearer, branch, "settings-companies", payload + ("operation_id" to operation))
                        // A reply whose ok is not "true" becomes an IllegalStateException carrying
                        // the server's error text, which errorMessage then shows.
                        if (response.text("ok") != "true") throw IllegalStateException(response.text("error"))
                        // The success message goes into error so that it shows above the list once
                        // the form closes.
                        operationIds.remove(payload); editing.value = null; deleting.value = false; error.value = response.text("message")
                        loadCompanies(api, bearer, branch, data)
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        error.value = errorMessage(exception)
                    } finally { busy.value = false }
                }
            }, enabled = saveEnabled) { Text("Сохранить") }
            // Delete is offered only for a saved company, one that has a non-blank id.
            if (current.text("id").isNotBlank()) TextButton({ deleting.value = true }, enabled = !busy.value) { Text("Удалить") }
        }
    }
    // Tapping outside the dialog closes it only when no request is running.
    if (deleting.value) AlertDialog(
        { if (!busy.value) deleting.value = false },
        confirmButton = { TextButton({
            scope.launch {
                // The company is read when the button is pressed, so nothing is sent if the form
                // has already been closed.
                val company = editing.value ?: return@launch
                busy.value = true
                try {
                    // The delete key is a one-entry map, so it can never equal a save payload,
                    // which always has at least eight entries.
                    val operation = operationIds.getOrPut(mapOf("delete" to company.text("id"))) { UUID.randomUUID().toString() }
                    val response = api.nativeSave(bearer, branch, "settings-companies", mapOf("action" to "delete", "id" to company.text("id"), "operation_id" to operation))
                    if (response.text("ok") != "true") throw IllegalStateException(response.text("error"))
                    // All stored operation ids are dropped after a delete, pending save retries
                    // included.
                    operationIds.clear(); editing.value = null; deleting.value = false; error.value = response.text("message")
                    loadCompanies(api, bearer, branch, data)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) { error.value = errorMessage(exception) }
                finally { busy.value = false }
            }
        }, enabled = !busy.value) { Text("Удалить") } },
        dismissButton = { TextButton({ deleting.value = false }, enabled = !busy.value) { Text("Отмена") } },
        title = { Text("Удалить компанию?") },
        text = { Text(editing.value?.text("name").orEmpty()) })
}

/**
 * Data is replaced only after an ok reply, so a failed load leaves the previous list on screen.
 */
private suspend fun loadCompanies(api: MobileApi, bearer: String, branch: Long, data: MutableState<JsonObject?>) {
    val response = api.nativeScreen(bearer, branch, "settings-companies")
    if (response.text("ok") != "true") throw IllegalStateException(response.text("error"))
    data.value = response
}

/**
 * For HTTP errors, the body's "error" field is shown, and for a reply without ok "true" its own
 * error text. A missing, non-JSON or blank text falls back to a generic message, and any other
 * exception is reported as lost connectivity.
 */
private fun errorMessage(exception: Exception): String =
    if (exception is HttpException) {
        // Parsing sits inside runCatching, so a missing body, invalid JSON or a non-object reply
        // all lead to the generic message.
        runCatching { JsonParser.parseString(exception.response()?.errorBody()?.string()).asJsonObject.text("error") }
            .getOrNull().orEmpty().ifBlank { "Не удалось получить ответ сервера." }
    } else if (exception is IllegalStateException) {
        // Only the screen's own ok check throws IllegalStateException here, and its message is the
        // server's error text, which can be blank.
        exception.message.orEmpty().ifBlank { "Не удалось получить ответ сервера." }
    } else {
        "Нет подключения. Изменения остаются в форме; повторите сохранение после восстановления связи."
    }
