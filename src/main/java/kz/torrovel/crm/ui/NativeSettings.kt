/*
 * Shows one settings section over the branch's settings snapshot and provides the load and save
 * steps behind it. data and operationIds are keyed on branch, so switching branch drops both, and
 * the effect reloads the snapshot. Until a snapshot exists the page shows only the title, the
 * error and a reload button; after that moduleSlug picks the section. Four sections get
 * saveSection, and the rest get the shared state and operationIds directly. save keeps one
 * operation id per field map until the server accepts it, then reloads through load, and both
 * report failures through settingsError.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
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
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import retrofit2.HttpException

/**
 * One settings section (moduleSlug: "payments", "staff", "security", "permissions", "ai", "home", "services",
 * "notifications") over the
 * branch's settings snapshot (native-screen "settings"); each section saves through [save].
 */
@Composable
fun NativeSettings(
    api: MobileApi,
    bearer: String,
    branch: Long,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onSessionInvalid: () -> Unit,
    moduleSlug: String,
    onOpenModule: () -> Unit,
    moduleTitle: String,
) {
    val scope = rememberCoroutineScope()
    val data = remember(branch) { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val operationIds = remember(branch) { mutableMapOf<Map<String, String>, String>() }
    LaunchedEffect(branch) { LoadSettingsAction(api, bearer, branch, busy, data, error).run() }
    // Binds all shared state so a section passes only its fields and learns whether the change was
    // accepted.
    val saveSection: suspend (Map<String, String>) -> Boolean = { fields -> save(operationIds, api, bearer, branch, onSessionInvalid, busy, data, error, fields) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text("Назад") }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        val current = data.value
        if (current == null) {
            Heading(moduleTitle)
            error.value?.takeIf(String::isNotBlank)?.let { Note(it) }
            // Disabled while busy, so a reload cannot overlap a running load.
            TextButton(onClick = ReloadSettingsHandler(scope, api, bearer, branch, busy, data, error), enabled = !busy.value) { Text("Обновить") }
        } else when (moduleSlug) {
            "payments" -> NativePaymentSettings(current, busy.value, error.value.orEmpty(), saveSection)
            "staff" -> NativeStaffSettings(current, busy.value, error.value.orEmpty(), saveSection)
            "security" -> NativeSecuritySettings(current, busy.value, onLogout, saveSection)
            "permissions" -> NativePermissionSettings(current, busy.value, saveSection)
            "ai" -> NativeAiSettings(current, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error)
            "home" -> NativeHomeSettings(current, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error)
            "services" -> NativeServiceSettings(current, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error)
            "notifications" -> NativeNotificationSettings(current, operationIds, api, bearer, branch, onSessionInvalid, busy, data, error)
        }
        // Security and permissions are given no error text, so it is shown below them.
        if (data.value != null && moduleSlug in setOf("security", "permissions")) error.value?.takeIf(String::isNotBlank)?.let { Note(it) }
    }
}

/**
 * Loads the settings snapshot; a failed load keeps the previous one and shows the error.
 */
internal suspend fun load(api: MobileApi, bearer: String, branch: Long, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, error: MutableState<String?>) {
    // Unlike a failure, success clears error, so an earlier message disappears.
    busy.value = true
    try {
        val response = api.nativeScreen(bearer, branch, "settings")
        // A refusal becomes an IllegalStateException whose message is the server's error, which
        // settingsError passes through.
        if (text(response, "ok") != "true") throw IllegalStateException(text(response, "error"))
        data.value = response
        error.value = null
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = settingsError(exception)
    } finally {
        busy.value = false
    }
}

/**
 * Sends one settings change. The same fields sent again after a failure reuse their operation id;
 * after success the snapshot is reloaded. A refused session (401) goes to onSessionInvalid.
 */
internal suspend fun save(
    operationIds: MutableMap<Map<String, String>, String>,
    api: MobileApi,
    token: String,
    branchId: Long,
    onSessionInvalid: () -> Unit,
    busy: MutableState<Boolean>,
    data: MutableState<JsonObject?>,
    error: MutableState<String?>,
    fields: Map<String, String>,
): Boolean {
    busy.value = true
    try {
        // getOrPut reuses the id of an identical earlier attempt that failed, so a retry is sent
        // with the same operation_id.
        val operation = operationIds.getOrPut(fields) { UUID.randomUUID().toString() }
        val response = api.nativeSave(token, branchId, "settings", fields + ("operation_id" to operation))
        if (text(response, "ok") != "true") throw IllegalStateException(text(response, "error"))
        // Dropped before reloading, so a later save of the same values gets a new id.
        operationIds.remove(fields)
        // The reload's own finally clears busy first; its failure sets error but save still
        // returns true.
        load(api, token, branchId, busy, data, error)
        // The server's success message is shown only when the reload left no error.
        if (error.value == null) error.value = text(response, "message")
        return true
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A 401 hands control to onSessionInvalid and still records the error text.
        if (exception is HttpException && exception.code() == 401) onSessionInvalid()
        error.value = settingsError(exception)
        return false
    } finally {
        busy.value = false
    }
}

/**
 * An HTTP error gives the body's "error" field, e.g. {"error":"Нет прав"} gives "Нет прав"; an
 * unparsable body or blank field gives the generic text, and other exceptions give their non-blank
 * message or the no-connection text.
 */
private fun settingsError(exception: Exception): String =
    if (exception is HttpException) {
        runCatching { JsonParser.parseString(exception.response()?.errorBody()?.string()).asJsonObject.text("error") }
            .getOrNull().orEmpty().ifBlank { "Не удалось получить ответ сервера." }
    } else {
        exception.message?.takeIf(String::isNotBlank) ?: "Нет связи с CRM. Повторите, когда связь восстановится."
    }
