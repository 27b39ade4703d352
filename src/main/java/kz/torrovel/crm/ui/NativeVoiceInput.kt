/*
 * Lets a user dictate a phrase with the platform speech recognizer, edit it, send it to the server
 * for structured recognition, and preview the result before it reaches the caller. startVoice
 * launches the recognizer, and the launcher callback puts the spoken text into `transcript` and
 * opens the edit dialog. Confirming calls `api.recognizeVoice` in a coroutine. A returned draft
 * replaces the edit dialog with a preview dialog, whose "fill form" button passes the draft on.
 * `busy` locks the buttons and dismissal while a request runs.
 */
package kz.torrovel.crm.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.RecognitionDraft
import retrofit2.HttpException

@Composable
fun NativeVoiceInput(
    api: MobileApi,
    bearer: String,
    branch: Long,
    enabled: Boolean,
    onRecognized: (RecognitionDraft) -> Unit,
    start: Boolean = false,
    onStarted: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    var transcript by remember { mutableStateOf("") }
    var open by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf<RecognitionDraft?>(null) }
    // Keeps the preview button calling the newest `onRecognized`, even if the parent supplies a
    // new lambda after this composable first ran.
    val latestRecognized by rememberUpdatedState(onRecognized)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Takes the first recognizer candidate, or an empty string if there is none. A
            // cancelled or failed recognition leaves the dialog closed and the old transcript
            // untouched.
            transcript = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
            open = true
        }
    }
    // Runs each time `start` changes. `onStarted` is called whenever `start` is true, whether or
    // not recognition was launched.
    LaunchedEffect(start) {
        if (start) {
            if (enabled) startVoice(launcher, { open = it }, { error = it })
            onStarted()
        }
    }
    OutlinedButton(onClick = { startVoice(launcher, { open = it }, { error = it }) }, enabled = enabled && !busy) { Text("Голос") }
    if (!enabled) Note("Голос отключён владельцем")
    if (open) AlertDialog(
        onDismissRequest = { if (!busy) open = false },
        title = { Text("Голосовой ввод") },
        text = {
            Column {
                // Caps edits at 1000 characters, so a pasted 1200-character text keeps its first
                // 1000.
                Field("Распознанная фраза", transcript, { transcript = it.take(1_000) })
                if (error.isNotBlank()) Note(error)
                if (busy) LinearProgressIndicator()
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    busy = true
                    try {
                        // Sends the edited transcript, not necessarily the recognizer's original
                        // text. The button is enabled only when the trimmed text has at least 3
                        // characters, so " ab " is rejected.
                        val response = api.recognizeVoice(bearer, branch, mapOf("transcript" to transcript))
                        // Success needs both `ok` and a draft, so an `ok` reply without a draft
                        // still shows an error.
                        if (response.ok && response.draft != null) {
                            draft = response.draft
                            open = false
                            error = ""
                        } else error = response.error ?: "Не удалось распознать фразу."
                    } catch (cancel: CancellationException) {
                        // Rethrows cancellation so a coroutine cancelled by leaving composition is
                        // not reported as a failure.
                        throw cancel
                    } catch (exception: Exception) {
                        // Prefer the server's "error" field from the HTTP error body when it can be read.
                        error = if (exception is HttpException) runCatching {
                            // Any failure here, such as a missing body, non-JSON text or a
                            // non-object, becomes an empty message through `runCatching`.
                            JsonParser.parseString(exception.response()?.errorBody()?.string()).asJsonObject.text("error")
                        }.getOrNull().orEmpty() else ""
                        // Non-HTTP failures and unreadable error bodies fall back to this message,
                        // and the typed phrase stays in the field.
                        if (error.isBlank()) error = "Для распознавания нужна связь. Фраза остаётся в форме."
                    } finally { busy = false }
                }
            }, enabled = !busy && transcript.trim().length >= 3) { Text("Распознать") }
        },
        dismissButton = { TextButton(onClick = { open = false }, enabled = !busy) { Text("Отмена") } },
    )
    // Shows only the non-blank fields, one per line. Every exit path clears `draft`, but only
    // "fill form" hands it to the caller.
    draft?.let { preview ->
        AlertDialog(
            onDismissRequest = { draft = null },
            title = { Text("Предпросмотр. Данные не сохранены.") },
            text = { Text(listOf(preview.customerName, preview.phone, preview.plateNumber, preview.make, preview.model, preview.vehicleType, preview.comment).filter { it.isNotBlank() }.joinToString("\n")) },
            confirmButton = { TextButton(onClick = { latestRecognized(preview); draft = null }) { Text("Заполнить форму") } },
            dismissButton = { TextButton(onClick = { draft = null }) { Text("Изменить вручную") } },
        )
    }
}

/**
 * Builds a free-form Russian speech intent. If launching throws, it opens the dialog with an error
 * instead, so the phrase can be typed by hand.
 */
private fun startVoice(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    open: (Boolean) -> Unit,
    error: (String) -> Unit,
) = try {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Машина, госномер, клиент и услуга")
    }
    launcher.launch(intent)
} catch (_: Exception) {
    open(true)
    error("Голосовой ввод недоступен на устройстве. Напишите фразу.")
}
