/*
 * Posts a finance operation form to erp-actions and reports the result through Compose state.
 * Success shows the server message, clears the draft and bumps refresh. A server error or a thrown
 * exception keeps the draft, so a retry sends the same operation_id.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

// Подтверждение финансовой операции: отправляет поля формы
// с action=finance_operation и operation_id через erp-actions.
// operation_id берётся из черновика: повтор отправляет тот же ключ.
suspend fun saveFinanceDraft(
    api: MobileApi, bearer: String, branchId: Long, fields: Map<String, String>,
    draft: FinanceDraft,
    saving: MutableState<Boolean>, notice: MutableState<String>,
    financeDraft: MutableState<FinanceDraft?>, refresh: MutableIntState
) {
    saving.value = true
    try {
        // On plus the right-hand map wins, so action and operation_id override any same keys
        // already in fields.
        val form = fields + mapOf(
            "action" to "finance_operation",
            "operation_id" to draft.operationId
        )
        val resp = api.nativeSave(bearer, branchId, "erp-actions", form) as JsonObject
        if (bool(resp, "ok")) {
            notice.value = text(resp, "message")
            financeDraft.value = null
            refresh.value++
        } else {
            notice.value = "Ошибка: ${text(resp, "error")}"
        }
    } catch (ex: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into an error notice.
        throw ex
    } catch (_: Exception) {
        notice.value = "Ошибка: подтверждение не получено. Повторите сохранение — номер операции сохранён."
    } finally {
        saving.value = false
    }
}
