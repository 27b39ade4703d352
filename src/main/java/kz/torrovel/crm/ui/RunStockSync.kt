/*
 * Sends one stock sync request through the mobile API and reports the outcome only through shared
 * Compose state: a busy flag, a notice string, the operation id and a refresh counter.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

// Просит сервер синхронизировать остатки Shop; при успехе выдаёт новый operation_id
// и запускает обновление экрана.
suspend fun runStockSync(
    api: MobileApi,
    bearer: String,
    branchId: Long,
    syncingStock: MutableState<Boolean>,
    stockSyncOperation: MutableState<String>,
    notice: MutableState<String>,
    refresh: MutableIntState,
) {
    // The busy flag is set before the request and cleared in finally, so it resets on success,
    // server error, exception or cancellation.
    syncingStock.value = true
    try {
        val response = api.nativeSave(
            bearer,
            branchId,
            "erp-actions",
            mapOf(
                "action" to "production_shop_sync",
                "operation_id" to stockSyncOperation.value,
            ),
        )
        // Only a successful reply replaces the operation id, so a failed attempt is retried under
        // the same id.
        if (response.bool("ok")) {
            val shopStock = obj(response, "shop_stock")
            notice.value = "${response.text("message")} · позиций: ${long(shopStock, "sent_items")}"
            stockSyncOperation.value = UUID.randomUUID().toString()
            refresh.intValue += 1
        } else {
            notice.value = "Ошибка: ${response.text("error")}"
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        notice.value = "Ошибка: Shop не подтвердил обновление. Повторите синхронизацию."
    } finally {
        syncingStock.value = false
    }
}
