package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kz.torrovel.crm.data.NativeDraft

suspend fun saveDraftAfterDelay(
    onDraft: suspend (NativeDraft) -> Unit,
    draftState: MutableState<NativeDraft>,
    errorState: MutableState<String>
) {
    delay(200)
    try {
        // Read only after the delay, so edits made during the wait are saved; a failure other than
        // the next edit cancelling this save shows the storage message.
        val draft = draftState.value
        onDraft(draft)
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        errorState.value = "Не удалось сохранить черновик на телефоне. Проверьте свободное место."
    }
}
