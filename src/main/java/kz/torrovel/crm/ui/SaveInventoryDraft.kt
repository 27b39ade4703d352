/*
 * Posts an actual stock count for one item to erp-actions and reports the result through Compose
 * state. Success shows the server message, clears the draft and bumps refresh. A server error or a
 * thrown exception keeps the draft for a retry with the same operation_id.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

// Подтверждение учёта остатков: отправляет фактический остаток позиции
// (item_id + set_actual_stock + operation_id) через erp-actions.
// operation_id берётся из черновика: повтор отправляет тот же ключ.
suspend fun saveInventoryDraft(
    api: MobileApi, bearer: String, branchId: Long, fields: Map<String, String>,
    draft: InventoryDraft,
    saving: MutableState<Boolean>, notice: MutableState<String>,
    inventoryDraft: MutableState<InventoryDraft?>, refresh: MutableIntState
) {
    saving.value = true
    try {
        val form = fields + mapOf(
            "action" to "set_actual_stock",
            "item_id" to text(draft.item, "id"),
            "operation_id" to draft.operationId
        )
        val resp = api.nativeSave(bearer, branchId, "erp-actions", form) as JsonObject
        if (bool(resp, "ok")) {
            notice.value = text(resp, "message")
            inventoryDraft.value = null
            refresh.value++
        } else {
            notice.value = "Ошибка: ${text(resp, "error")}"
        }
    } catch (ex: CancellationException) {
        throw ex
    } catch (_: Exception) {
        notice.value = "Ошибка: подтверждение не получено. Повторите сохранение — номер операции сохранён."
    } finally {
        // Runs on every exit path, including cancellation, so the saving flag is always cleared.
        saving.value = false
    }
}
