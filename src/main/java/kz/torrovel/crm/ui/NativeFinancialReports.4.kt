package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeOutboxSync

// Records a company payment or reversal on the device, flushes the outbox and
// reports whether the server accepted or rejected the journal entry.
private suspend fun save(
    busy: MutableState<Boolean>, cache: MutableState<NativeCache>, branch: Long, screen: String,
    owner: MutableState<String>, company: MutableState<String>, pending: MutableState<Boolean>,
    message: MutableState<String>, result: MutableState<JsonObject>, context: Context,
    api: MobileApi, period: String, dateFrom: MutableState<String>, dateTo: MutableState<String>,
    kind: MutableState<String>, reportData: MutableState<JsonObject>,
    fields: Map<String, String>,
) {
    setBusy(busy, true)
    try {
        val operationCache = cacheOf(cache) ?: error("Сначала загрузите данные компании")
        val operationId = withContext(Dispatchers.IO) {
            operationCache.saveApiOperation(
                ownerOf(owner), branch, screen,
                if (fields["action"] == "reverse") "Отмена платежа компании" else "Оплата компании",
                "company:" + companyOf(company),
                fields + mapOf("company_id" to companyOf(company)),
            )
        }
        setPending(pending, true)
        setMessage(
            message,
            "Сохранено на телефоне. Отправка выполняется автоматически.",
        )
        setResult(result, null)
        // If the flush throws, the operation is already stored locally, so pending stays true
        // while the error message is shown.
        withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
        val snapshot = withContext(Dispatchers.IO) {
            operationCache.snapshot(ownerOf(owner), branch)
        }
        // Any other state, or no matching entry, leaves pending set and the "saved on phone"
        // message in place, because the operation still waits in the outbox.
        val status = snapshot.entries.firstOrNull { it.journal.id == operationId }?.state
        when (status) {
            "accepted" -> {
                setPending(pending, false)
                load(
                    screen, api, period, branch, busy, message, cache, context, owner,
                    dateFrom, dateTo, kind, company, reportData,
                )
                // This is set after load, so it replaces any message that load wrote.
                setMessage(message, "Подтверждено сервером")
            }
            "rejected" -> {
                setPending(pending, false)
                setMessage(
                    message,
                    snapshot.errors[operationId] ?: "",
                )
            }
        }
    } catch (exception: CancellationException) {
        // CancellationException is itself an Exception, so it must be rethrown before the general
        // catch; otherwise a cancelled coroutine would show up as a failed save.
        throw exception
    } catch (exception: Exception) {
        setMessage(message, exception.message ?: "Не удалось сохранить операцию")
    } finally { setBusy(busy, false) }
}
