/*
 * Shows one branch's bays from the server and lets the user take a bay out of service for a chosen
 * reason and duration, or put it back into service. NativeBaySettings holds the screen state and
 * passes it to loadBays, which fetches the "bay-settings" snapshot, and to saveBay, which posts a
 * change and then reloads through loadBays. Both helpers share the busy flag and the message line.
 * The busy flag disables the buttons while a request runs, and the message line shows the last
 * result or error.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

@Composable
fun NativeBaySettings(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on branch, so switching branches drops the old snapshot and shows the refresh button
    // until the new load succeeds. The busy, message and editing states are not keyed and carry
    // over.
    val data = remember(branch) { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    // Runs the first load on entry and again whenever branch changes. A running load is cancelled
    // when the key changes or the screen leaves composition.
    LaunchedEffect(branch) { loadBays(api, bearer, branch, busy, data, message) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text("Назад") }
        Heading("Боксы и посты")
        Note("Временно отключённый бокс нельзя выбрать для нового заезда. Если машина уже внутри, отключение начнёт действовать после завершения.")
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Note(message.value)
        // A null snapshot means no load has succeeded yet for this branch, so the elvis branch
        // offers a manual retry instead of the list.
        data.value?.let { snapshot ->
            rows(snapshot, "bays").forEach { bay ->
                Panel {
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text(text(bay, "name"), fontWeight = FontWeight.Black)
                            Text(text(bay, "availability_label"))
                            // Adds the reason line only when a reason exists. A blank
                            // disabled_until means the bay stays off until someone turns it on.
                            // For example, reason "Ремонт бокса" with until "18:00" shows "Ремонт
                            // бокса · до 18:00".
                            if (text(bay, "reason").isNotBlank()) Text(text(bay, "reason") + if (text(bay, "disabled_until").isNotBlank()) " · до ${text(bay, "disabled_until")}" else " · до ручного включения")
                        }
                        // text returns strings, so occupied is compared with the literal "true"
                        // rather than a Boolean.
                        Text(if (text(bay, "occupied") == "true") "Занят" else "Свободен")
                    }
                    // Any status other than "available" gets the enable button, which posts status
                    // available at once without a dialog.
                    if (text(bay, "availability_status") == "available") {
                        // Opening the dialog only stores the bay in editing. Nothing is sent until
                        // the dialog is confirmed.
                        Button(
                            onClick = { editing.value = bay },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) { Text("Зарезервировать", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    } else {
                        Button(
                            onClick = { scope.launch { saveBay(api, bearer, branch, busy, editing, message, data, mapOf("action" to "availability", "bay_id" to text(bay, "id"), "status" to "available")) } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) { Text("Включить", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                }
            }
        } ?: TextButton(
            onClick = { scope.launch { loadBays(api, bearer, branch, busy, data, message) } },
            enabled = !busy.value,
        ) { Text("Обновить") }
    }
    editing.value?.let { bay ->
        val reason = remember(bay) { mutableStateOf("Ремонт бокса") }
        val duration = remember(bay) { mutableStateOf("60") }
        val reasons = listOf(
            "Ремонт бокса",
            "Нет мойщика",
            "Техническое обслуживание",
            "Другая причина"
        )
        val durations = listOf(
            "30" to "30 минут",
            "60" to "1 час",
            "120" to "2 часа",
            "manual" to "До ручного включения"
        )
        // Outside taps and back presses are ignored while busy, so the dialog cannot close
        // mid-save. A failed save keeps editing set, so the dialog stays open for a retry.
        AlertDialog(
            onDismissRequest = { if (!busy.value) editing.value = null },
            title = { Text("Зарезервировать ${text(bay, "name")}") },
            text = {
                Column {
                    Picker("Причина", reason.value, reasons.map { it to it }) { reason.value = it }
                    // The current key is mapped back to its label with first, which throws if
                    // duration holds a value missing from durations. So the default "60" and every
                    // value the Picker sets must be one of these keys.
                    Picker("Срок", durations.first { it.first == duration.value }.second, durations) { duration.value = it }
                    if (text(bay, "occupied") == "true") Note("Сейчас бокс занят. Он отключится автоматически после завершения текущей машины.")
                }
            },
            confirmButton = {
                Button(
                    onClick = { scope.launch { saveBay(api, bearer, branch, busy, editing, message, data, mapOf("action" to "availability", "bay_id" to text(bay, "id"), "nonce" to System.currentTimeMillis().toString(), "status" to "temporarily_unavailable", "reason" to reason.value, "duration_mode" to if (duration.value == "manual") "manual" else "minutes", "duration_minutes" to duration.value)) } },
                    enabled = !busy.value,
                ) { Text("Отключить") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }, enabled = !busy.value) { Text("Отмена") } },
        )
    }
}

/**
 * Replaces the snapshot only when ok is "true" and then clears the message. On any failure the
 * previous snapshot stays on screen and only the message changes.
 */
private suspend fun loadBays(api: MobileApi, bearer: String, branch: Long, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, message: MutableState<String>) {
    busy.value = true
    try {
        val response = api.nativeScreen(bearer, branch, "bay-settings")
        // The server's error text is thrown here, but the catch below discards it and shows a
        // fixed message.
        if (text(response, "ok") != "true") throw IllegalStateException(text(response, "error"))
        data.value = response
        message.value = ""
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation, such as a branch change during a load, is not
        // reported as a load error.
        throw error
    } catch (_: Exception) {
        message.value = "Не удалось загрузить состояние боксов."
    } finally {
        busy.value = false
    }
}

private suspend fun saveBay(api: MobileApi, bearer: String, branch: Long, busy: MutableState<Boolean>, editing: MutableState<JsonObject?>, message: MutableState<String>, data: MutableState<JsonObject?>, body: Map<String, String>) {
    busy.value = true
    try {
        // The UUID is generated on each call, so retrying after a failure sends a new
        // operation_id.
        val response = api.nativeSave(bearer, branch, "bay-settings", body + ("operation_id" to UUID.randomUUID().toString()))
        if (text(response, "ok") != "true") throw IllegalStateException(text(response, "error"))
        editing.value = null
        val saved = text(response, "message")
        message.value = saved
        // loadBays clears message on success, so the server's confirmation is kept in saved and
        // restored below. If the reload fails, its error text is not blank and is kept instead.
        loadBays(api, bearer, branch, busy, data, message)
        if (message.value.isBlank()) message.value = saved
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Shows the server's error text from the check above, or a fixed text when that message or
        // another exception's message is null or blank.
        message.value = error.message?.takeIf { it.isNotBlank() } ?: "Не удалось сохранить настройку."
    } finally {
        // The nested loadBays has already set busy to false on the success path, and this sets it
        // false again.
        busy.value = false
    }
}
