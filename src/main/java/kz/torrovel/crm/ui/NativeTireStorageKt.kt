package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Queues a status change for the storage record [id] in the local outbox, refreshes the outbox
 * snapshot and reloads the screen, unless the queued action has already been rejected.
 */
internal fun nativeTireStorageContentStatus(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    cache: NativeCache,
    branch: Long,
    ownerState: MutableState<String>,
    messageState: MutableState<String>,
    outboxSnapshotState: MutableState<NativeJournalSnapshot>,
    context: Context,
    ownerScope: String,
    api: MobileApi,
    bearer: String,
    dataState: MutableState<JsonObject>,
    draftState: MutableState<TireIntakeDraft>,
    draftReadyState: MutableState<Boolean>,
    id: String,
    next: String,
) {
    scope.launch {
        busyState.value = true
        try {
            // Journal id of the queued action
            val journalId = withContext(Dispatchers.IO) {
                cache.queueTireStorageStatus(branch, id, next, ownerState.value)
            }
            messageState.value = "Сохранено на телефоне. Отправка выполняется автоматически."
            // This first read shows the queued action before any sync is requested.
            outboxSnapshotState.value = withContext(Dispatchers.IO) {
                cache.outboxSnapshot(branch, ownerState.value)
            }
            withContext(Dispatchers.IO) {
                NativeOutboxSync.requestSync(context)
            }
            // Read the snapshot again after the sync request so the lookup below sees any state
            // the sync recorded for this entry.
            outboxSnapshotState.value = withContext(Dispatchers.IO) {
                cache.outboxSnapshot(branch, ownerState.value)
            }
            val entry = outboxSnapshotState.value.entries.firstOrNull { it.journal.id == journalId }
            // A missing entry is not treated as rejected and falls through to the reload. A
            // rejection with no stored error leaves the message empty.
            if (entry?.state == "rejected") {
                messageState.value = outboxSnapshotState.value.errors[journalId].orEmpty()
                return@launch
            }
            nativeTireStorageContentLoad(
                ownerScope,
                api,
                bearer,
                branch,
                busyState,
                ownerState,
                cache,
                dataState,
                draftState,
                outboxSnapshotState,
                draftReadyState,
                messageState,
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not shown to the user as a failed save by
            // the general catch below.
            throw e
        } catch (e: Exception) {
            messageState.value = e.message ?: "Не удалось сохранить действие"
        } finally {
            // Clears the busy flag on every path, including the early return on rejection.
            busyState.value = false
        }
    }
}
