/*
 * Posts a purchase receipt for the draft as an ERP action. On success it clears the draft and
 * bumps the refresh counter, and the saving flag covers the request.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

internal suspend fun purchaseReceiveSave(
    api: MobileApi,
    bearer: String,
    branchId: Long,
    fields: Map<String, String>,
    draft: PurchaseDraft,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    purchaseDraft: MutableState<PurchaseDraft?>,
    refresh: MutableIntState
) {
    saving.value = true
    try {
        // Keys in the added map override the same keys in fields, and the operation id comes from
        // the draft, so a retry of one draft resends the same id.
        val response = api.nativeSave(bearer, branchId, "erp-actions", fields + mapOf("action" to "purchase_receive", "operation_id" to draft.operationId))
        if (response.bool("ok")) {
            notice.value = response.text("message") + " " + response.text("document_no")
            purchaseDraft.value = null
            // Bumped only on success, so dependent views reload after a receipt is posted, and a
            // failure keeps the draft for another try.
            refresh.intValue = refresh.intValue + 1
        } else notice.value = "Ошибка: " + response.text("error")
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than reported as a lost connection.
        throw cancelled
    } catch (_: Exception) {
        notice.value = "Ошибка: связь прервалась. Повторите — дубль не создастся."
    } finally {
        saving.value = false
    }
}
