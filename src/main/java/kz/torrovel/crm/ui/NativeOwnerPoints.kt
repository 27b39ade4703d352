/*
 * Shows and edits the owner's points (branches) and business units. The screen loads the
 * owner-points snapshot into data, then lists its units and branches, and keeps at most one edit
 * panel open: opening a point closes the unit form, and the reverse. An edit panel takes its
 * fields from the chosen JSON row, or from an empty JsonObject for a new entry. saveEntry sends
 * one field set with an operation id reused per identical set, then reloads the snapshot on
 * success. loadOwnerPoints and saveEntry share busy and message, and both pass failures through
 * ownerPointsError.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kz.torrovel.crm.data.MobileApi
import retrofit2.HttpException

/**
 * The owner's points (branches) and business units, from NativeTireMore's "Точки и направления":
 * the lists of screen "owner-points", and a form to add or edit either (save_branch, save_unit).
 */
@Composable
fun NativeOwnerPoints(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    // Composition-bound scope handed to the save buttons, so a save started here is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, so both lists are empty before then or after a
    // failed first load.
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // One operation id per distinct set of fields, so a repeated save of the same form is not applied twice.
    val operationIds = remember { mutableMapOf<Map<String, String>, String>() }
    // Null hides the point panel, and an empty JsonObject opens it for a new point, because its
    // "id" text is blank.
    val editPoint = remember { mutableStateOf<JsonObject?>(null) }
    val editUnit = remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on branch, so a different branch reloads the lists.
    LaunchedEffect(branch) { loadOwnerPoints(api, bearer, branch, busy, data, message) }
    // Shared by the point form's picker and both lists, and empty until data arrives.
    val units = data.value?.let { rows(it, "units") }.orEmpty()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("Назад") }
        Heading("Точки и направления")
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        message.value?.takeIf { it.isNotBlank() }?.let { Note(it) }
        editPoint.value?.let { item ->
            Panel {
                // remember(item) resets every field when another row is opened; without the key,
                // the fields of the previous point would stay in the form.
                val unit = remember(item) { mutableStateOf(text(item, "business_unit_id")) }
                val name = remember(item) { mutableStateOf(text(item, "name")) }
                val address = remember(item) { mutableStateOf(text(item, "address")) }
                val phone = remember(item) { mutableStateOf(text(item, "phone")) }
                // Any value other than "0" counts as active.
                val active = remember(item) { mutableStateOf(text(item, "is_active") != "0") }
                Heading(if (text(item, "id").isBlank()) "Новая точка" else "Точка")
                // The label is the name of the unit whose id equals the chosen id, or "Выберите"
                // when none matches, as for a new point or an id missing from units.
                Picker("Направление", units.firstOrNull { text(it, "id") == unit.value }?.let { text(it, "name") } ?: "Выберите", units.map { text(it, "id") to text(it, "name") }) { unit.value = it }
                Field("Название", name.value) { name.value = it }
                Field("Адрес", address.value) { address.value = it }
                PhoneField("Телефон", phone.value) { phone.value = it }
                SettingsCheck("Точка работает", active.value) { active.value = it }
                Row {
                    NativeOwnerPointsSaveButton(scope, operationIds, api, bearer, branch, data, item, unit, name, address, phone, active, busy, message, editPoint)
                    TextButton(onClick = { editPoint.value = null }, enabled = !busy.value) { Text("Отмена") }
                }
            }
        }
        editUnit.value?.let { item ->
            Panel {
                val name = remember(item) { mutableStateOf(text(item, "name")) }
                val code = remember(item) { mutableStateOf(text(item, "code")) }
                val host = remember(item) { mutableStateOf(text(item, "public_host")) }
                val active = remember(item) { mutableStateOf(text(item, "is_active") != "0") }
                Heading(if (text(item, "id").isBlank()) "Новое направление" else "Направление")
                Field("Название", name.value) { name.value = it }
                Field("Код", code.value) { code.value = it }
                Field("Адрес сайта записи", host.value) { host.value = it }
                SettingsCheck("Направление работает", active.value) { active.value = it }
                Row {
                    NativeOwnerPointsSaveUnitButton(scope, operationIds, api, bearer, branch, data, item, name, code, host, active, busy, message, editUnit)
                    NativeOwnerPointsCancelUnitButton(editUnit, busy)
                }
            }
        }
        Heading("Направления")
        // The subtitle joins the non-blank parts with " · ": code "A1" with is_active "0" gives
        // "A1 · не работает", and an active unit without a code gives an empty subtitle.
        units.forEach { unit -> MenuButton(text(unit, "name"), listOf(text(unit, "code"), if (text(unit, "is_active") == "0") "не работает" else "").filter { it.isNotBlank() }.joinToString(" · ")) { editUnit.value = unit; editPoint.value = null } }
        OutlinedButton(onClick = { editUnit.value = JsonObject(); editPoint.value = null }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("Добавить направление") }
        Heading("Точки")
        data.value?.let { rows(it, "branches") }.orEmpty().forEach { point ->
            val unit = units.firstOrNull { text(it, "id") == text(point, "business_unit_id") }?.let { text(it, "name") }.orEmpty()
            MenuButton(text(point, "name"), listOf(unit, text(point, "address"), if (text(point, "is_active") == "0") "не работает" else "").filter { it.isNotBlank() }.joinToString(" · ")) { editPoint.value = point; editUnit.value = null }
        }
        OutlinedButton(onClick = { editPoint.value = JsonObject(); editUnit.value = null }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("Добавить точку") }
    }
}

/**
 * Replaces data only on a confirmed ok, so a failed reload keeps the lists already shown; message
 * is set only on failure.
 */
private suspend fun loadOwnerPoints(api: MobileApi, bearer: String, branch: Long, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, message: MutableState<String?>) {
    busy.value = true
    try {
        val json = api.nativeScreen(bearer, branch, "owner-points")
        // check throws IllegalStateException carrying the server's error text, which
        // ownerPointsError then shows.
        check(text(json, "ok") == "true") { text(json, "error") }
        data.value = json
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as a load error, and finally still clears
        // busy.
        throw e
    } catch (e: Exception) {
        message.value = ownerPointsError(e) ?: "Не удалось загрузить точки. Проверьте связь."
    } finally {
        busy.value = false
    }
}

/**
 * Prefers the non-blank "error" field of an HTTP error body, then the non-blank message of an
 * IllegalStateException, else null so the caller shows its own text; a refusal with a blank error
 * makes an empty message, so the generic text is shown.
 */
private fun ownerPointsError(e: Exception): String? = (e as? HttpException)?.response()?.errorBody()?.string()
    ?.let { runCatching { com.google.gson.JsonParser.parseString(it).asJsonObject.text("error") }.getOrNull() }?.takeIf { it.isNotBlank() }
    ?: e.message?.takeIf { e is IllegalStateException && it.isNotBlank() }

/**
 * Sends one owner-points save (save_branch or save_unit) with the operation id kept for these
 * fields, then reloads the lists. Returns whether the CRM accepted it; the reason of a refusal is
 * shown in message.
 */
internal suspend fun saveEntry(
    operationIds: Map<Map<String, String>, String>,
    api: MobileApi,
    bearer: String,
    branch: Long,
    busy: MutableState<Boolean>,
    data: MutableState<JsonObject?>,
    message: MutableState<String?>,
    fields: Map<String, String>,
): Boolean {
    busy.value = true
    val saved = try {
        // The first attempt stores a new UUID under these fields, and a retry of identical fields
        // reuses it; a change to any value makes a new key and a new id.
        val operation = operationIds[fields] ?: UUID.randomUUID().toString().also { (operationIds as? MutableMap)?.put(fields, it) }
        val reply = api.nativeSave(bearer, branch, "owner-points", fields + ("operation_id" to operation))
        check(text(reply, "ok") == "true") { text(reply, "error") }
        (operationIds as? MutableMap)?.remove(fields)
        // A blank reply message hides the note, since the screen shows only non-blank text.
        message.value = text(reply, "message")
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = ownerPointsError(e) ?: "Не удалось сохранить. Проверьте связь и повторите."
        false
    } finally {
        busy.value = false
    }
    // The reload runs after finally has cleared busy and sets it again; it writes message only on
    // failure, so the save's message survives a good reload.
    if (saved) loadOwnerPoints(api, bearer, branch, busy, data, message)
    return saved
}
