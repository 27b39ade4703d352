/*
 * Posts a production posting form to erp-actions and reports the result through Compose state.
 * Success shows the server message with the document number, clears the draft and bumps refresh. A
 * failure keeps the draft, so a retry reuses operation_id.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

// Подтверждение проведения производства: отправляет поля формы
// с action=production_post и operation_id через erp-actions.
// operation_id берётся из черновика: повтор отправляет тот же ключ.
suspend fun saveProductionDraft(
    api: MobileApi, bearer: String, branchId: Long, fields: Map<String, String>,
    draft: ProductionDraft,
    saving: MutableState<Boolean>, notice: MutableState<String>,
    productionDraft: MutableState<ProductionDraft?>, refresh: MutableIntState
) {
    saving.value = true
    try {
        val form = fields + mapOf(
            "action" to "production_post",
            "operation_id" to draft.operationId
        )
        // A response that is not a JsonObject throws here and ends in the catch-all notice, just
        // like a network failure.
        val resp = api.nativeSave(bearer, branchId, "erp-actions", form) as JsonObject
        if (bool(resp, "ok")) {
            // The message and document_no are joined with one space into a single notice.
            notice.value = "${text(resp, "message")} ${text(resp, "document_no")}"
            productionDraft.value = null
            refresh.value++
        } else {
            notice.value = "Ошибка: ${text(resp, "error")}"
        }
    } catch (ex: CancellationException) {
        throw ex
    } catch (_: Exception) {
        notice.value = "Ошибка: связь прервалась. Повторите — дубль не создастся."
    } finally {
        saving.value = false
    }
}
