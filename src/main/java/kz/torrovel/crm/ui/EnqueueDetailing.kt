package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot
import kz.torrovel.crm.data.NativeOutboxSync

/**
 * Takes entity, label and fields first but passes them last to enqueue; every state argument
 * passes through unchanged and in the same order.
 */
internal suspend fun enqueueDetailing(
    entity: String,
    label: String,
    fields: Map<String, String>,
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    branch: Long,
    owner: MutableState<String>,
    message: MutableState<String?>,
    journalSnapshot: MutableState<NativeJournalSnapshot>,
    context: Context,
    api: MobileApi,
    bearer: String,
    draft: MutableState<DetailingDraft>,
    data: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>
) = enqueue(busy, cache, branch, owner, message, journalSnapshot, context, api, bearer, draft, data, draftReady, entity, label, fields)

/**
 * Saves the operation on the phone, tries to send it right away and reloads the screen. busy is
 * also the reload's loading flag, so it stays true until the finally block. Returns false when the
 * operation could not be saved or the server rejected it.
 */
internal suspend fun enqueue(
    busy: MutableState<Boolean>,
    cache: MutableState<NativeCache?>,
    branch: Long,
    owner: MutableState<String>,
    message: MutableState<String?>,
    journalSnapshot: MutableState<NativeJournalSnapshot>,
    context: Context,
    api: MobileApi,
    bearer: String,
    draft: MutableState<DetailingDraft>,
    data: MutableState<JsonObject?>,
    draftReady: MutableState<Boolean>,
    entity: String,
    label: String,
    fields: Map<String, String>,
): Boolean {
    busy.value = true
    try {
        // Without a cache, the IllegalStateException is caught below and its message becomes the
        // message shown.
        val c = checkNotNull(cache.value) { "Сначала загрузите модуль" }
        val id = withContext(Dispatchers.IO) { c.saveApiOperation(owner.value, branch, "detailing", label, entity, fields) }
        message.value = "Сохранено на телефоне. Отправка выполняется автоматически."
        journalSnapshot.value = withContext(Dispatchers.IO) { c.snapshot(owner.value, branch) }
        try {
            withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed send is not an error here: the operation is already saved on the device.
        }
        journalSnapshot.value = withContext(Dispatchers.IO) { c.snapshot(owner.value, branch) }
        // A rejected operation skips the reload and shows the error stored under its journal id.
        if (journalSnapshot.value.entries.firstOrNull { it.journal.id == id }?.state == "rejected") {
            message.value = journalSnapshot.value.errors[id] ?: ""
            return false
        }
        loadDetailing(context, branch, api, bearer, busy, cache, owner, draft, data, journalSnapshot, draftReady, message)
        return true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message ?: "Не удалось сохранить операцию"
        return false
    } finally {
        busy.value = false
    }
}
