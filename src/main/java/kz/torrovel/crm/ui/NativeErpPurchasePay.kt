/*
 * Pays a purchase through the erp-actions endpoint, tracking progress and outcome in Compose state
 * owned by the caller. The payload combines the form fields with the purchase id and the draft's
 * operation id. On success both the payment draft and the loaded purchase detail are cleared
 * before the refresh counter is bumped.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

suspend fun purchasePay(
    api: MobileApi, bearer: String, branchId: Long,
    fields: Map<String, String>, draft: PurchasePaymentDraft,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    purchasePaymentDraft: MutableState<PurchasePaymentDraft?>,
    purchaseDetail: MutableState<JsonObject?>,
    refresh: MutableIntState
) {
            saving.value = true
            try {
                val payload = fields + mapOf(
                    "action" to "purchase_pay",
                    "purchase_id" to text(draft.purchase, "id"),
                    "operation_id" to draft.operationId
                )
                val response = api.nativeSave(bearer, branchId, "erp-actions", payload)
                if (bool(response, "ok")) {
                    notice.value = text(response, "message")
                    purchasePaymentDraft.value = null
                    purchaseDetail.value = null
                    refresh.value += 1
                } else notice.value = "Ошибка: ${text(response, "error")}"
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being reported as
                // a failed payment by the Exception catch below.
                throw error
            } catch (error: Exception) {
                notice.value = "Ошибка: повторите оплату — дубль не создастся."
            } finally {
                saving.value = false
            }
}
