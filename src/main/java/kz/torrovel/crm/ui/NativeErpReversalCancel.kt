/*
 * Cancels an ERP document of the draft's kind through erp-actions, sending only the draft and the
 * reason, with no form fields. On success the notice joins the server message and the reversal
 * document number, the draft is cleared and the refresh counter is bumped. On an error response or
 * an exception the draft stays, so a retry reuses its operation id.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

suspend fun reversalCancel(
    draft: ReversalDraft, reason: String, api: MobileApi, bearer: String, branchId: Long,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    reversalDraft: MutableState<ReversalDraft?>,
    refresh: MutableIntState
) {
            saving.value = true
            try {
                // Both keys come from draft.kind: a kind of "purchase" gives the action
                // "purchase_cancel" and the id key "purchase_id".
                val payload = mapOf(
                    "action" to "${draft.kind}_cancel",
                    "${draft.kind}_id" to draft.id,
                    "reason" to reason,
                    "operation_id" to draft.operationId
                )
                val response = api.nativeSave(bearer, branchId, "erp-actions", payload)
                if (bool(response, "ok")) {
                    notice.value = "${text(response, "message")} ${text(response, "reversal_document_no")}"
                    reversalDraft.value = null
                    refresh.value += 1
                } else {
                    notice.value = "Ошибка: ${text(response, "error")}"
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice.value = "Ошибка: связь прервалась. Повторите отмену — дубль не создастся."
            } finally { saving.value = false }
}
