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

private suspend fun load(
    context: Context,
    branch: Long,
    api: MobileApi,
    requestRef: String,
    queueId: Long,
    busy: MutableState<Boolean>,
    cacheState: MutableState<NativeCache?>,
    ownerState: MutableState<String?>,
    journalState: MutableState<JsonObject?>,
    statusState: MutableState<String?>
) {
    setBusy(busy, true)
    setStatus(statusState, null)
    try {
        val owner = readOwner(ownerState)
        val cache = readCache(cacheState)
        val result = withContext(Dispatchers.IO) {
            NativeGovernance.canReadFinance(context, branch, api)
        }
        // On anything but Allowed, the status is left to attachGovernance; only busy is cleared
        // here.
        if (attachGovernance(
                context,
                branch,
                cache,
                owner,
                result,
                statusState,
                setDenied = {}
            ) != NativeAccess.Allowed
        ) {
            setBusy(busy, false)
            return@load
        }
        // With a positive queueId, a journal snapshot stored under "finance:$queueId" wins over
        // the cached copy and the network. The same key is written by savePayment.
        val value = withContext(Dispatchers.IO) {
            if (queueId > 0) {
                cache.journalSnapshot(owner, branch, "finance:$queueId")?.let {
                    return@withContext it
                }
            }
            cache.cachedFinanceByRef(
                owner,
                branch,
                requestRef
            ) ?: api.getJson("/api/finance/${encode(requestRef)}")
        }
        journalState.value = value
        // Whatever source supplied the value, it is stored under requestRef, so the next load
        // finds it in the cache before the network.
        cache.saveFinance(
            owner,
            branch,
            requestRef,
            value
        )
        setBusy(busy, false)
    } catch (e: Exception) {
        setStatus(
            statusState,
            e.message ?: "Не удалось обработать заявку"
        )
        setBusy(busy, false)
    }
}

private suspend fun savePayment(
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    cacheState: MutableState<NativeCache?>,
    branch: Long,
    queueId: Long,
    ownerState: MutableState<String?>,
    sentState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    context: Context,
    api: MobileApi,
    requestRef: String,
    journalState: MutableState<JsonObject?>,
    fields: Map<String, String>
) {
    setBusy(busy, true)
    try {
        val cache = readCache(cacheState) ?: error("Сначала загрузите заявку")
        val journalId = withContext(Dispatchers.IO) {
            val owner = readOwner(ownerState)
            val label = mapOf(
                "payment" to "Оплата",
                "discount" to "Скидка",
                "complete" to "Завершение",
                "cancel" to "Отмена",
                "reverse" to "Возврат",
                "enroll" to "Предоплата",
                "settings" to "Правила начислений"
            )[fields["action"]] ?: "Изменение"
            // The "+" makes queue_id always equal queueId, even if fields already carries one. An
            // unknown or missing action is labelled "Изменение".
            cache.saveApiOperation(
                owner,
                branch,
                "finance",
                "$label · №$queueId",
                "finance:$queueId",
                fields + ("queue_id" to queueId.toString())
            )
        }
        // Marked as sent before flushing, so the local copy is reported even if the flush fails.
        setSent(sentState, true)
        setStatus(
            statusState,
            "Сохранено на телефоне. Ожидает подтверждения сервера."
        )
        withContext(Dispatchers.IO) {
            NativeOutboxSync.flush(context)
        }
        val snapshot = withContext(Dispatchers.IO) {
            cache.snapshot(
                readOwner(ownerState),
                branch
            )
        }
        val entry = snapshot.entries.firstOrNull { it.journal.id == journalId }
        // Any other state, or no entry for journalId, leaves sent true and the "saved on phone"
        // status in place.
        when (entry?.state) {
            "accepted" -> {
                setSent(sentState, false)
                // Complete and cancel leave the screen instead of reloading.
                if (fields["action"] in listOf("complete", "cancel")) {
                    onDone()
                } else {
                    load(
                        context,
                        branch,
                        api,
                        requestRef,
                        queueId,
                        busy,
                        cacheState,
                        ownerState,
                        journalState,
                        statusState
                    )
                    // Set after load, because load clears the status first.
                    setStatus(statusState, "Подтверждено сервером")
                }
            }

            "rejected" -> {
                setSent(sentState, false)
                setStatus(
                    statusState,
                    snapshot.errors[journalId].orEmpty()
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as a save error.
        throw e
    } catch (e: Exception) {
        setStatus(
            statusState,
            e.message ?: "Не удалось сохранить оплату"
        )
    } finally {
        setBusy(busy, false)
    }
}
