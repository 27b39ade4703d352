package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kz.torrovel.crm.data.NativeDraft

suspend fun saveDraftAfterDelay(
    onDraft: suspend (NativeDraft) -> Unit,
    draftState: MutableState<NativeDraft>,
    errorState: MutableState<String>
) {
    delay(200)
    try {
        // Read only after the delay, so edits made during the wait are saved; any failure shows
        // the storage message.
        val draft = draftState.value
        onDraft(draft)
    } catch (_: Exception) {
        errorState.value = "Не удалось сохранить черновик на телефоне. Проверьте свободное место."
    }
}
