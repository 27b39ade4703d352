/*
 * Submits an item edit draft as an item_save action and mirrors the outcome into Compose state.
 * saving is raised for the duration of the call, and notice gets the server message or an error.
 * On success the draft and the cached item detail are cleared and refresh is bumped.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

internal suspend fun saveItem(
    api: MobileApi,
    bearer: String,
    branchId: Long,
    fields: Map<String, String>,
    draft: ItemEditDraft,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    itemEditDraft: MutableState<ItemEditDraft?>,
    itemDetail: MutableState<JsonObject?>,
    refresh: MutableIntState,
) {
    saving.value = true
    try {
        // Map plus lets right-hand entries win, so action, item_id and operation_id override any
        // same-named keys in fields.
        val result = api.nativeSave(bearer, branchId, "erp-actions", fields + mapOf("action" to "item_save", "item_id" to draft.item.text("id"), "operation_id" to draft.operationId))
        if (result.bool("ok")) {
            notice.value = result.text("message")
            itemEditDraft.value = null
            itemDetail.value = null
            refresh.intValue = refresh.intValue + 1
        } else {
            notice.value = "Ошибка: ${result.text("error")}"
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed save.
        throw error
    } catch (_: Exception) {
        // Черновик с тем же operation_id остаётся, поэтому повторная отправка не создаст дубль.
        notice.value = "Ошибка: связь прервалась. Повторите сохранение — дубль не создастся."
    } finally {
        saving.value = false
    }
}
