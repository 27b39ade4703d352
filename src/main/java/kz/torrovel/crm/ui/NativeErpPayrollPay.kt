/*
 * Submits payment of a payroll accrual to the erp-actions endpoint and shows the outcome through
 * Compose state owned by the caller. The saving flag is raised for the length of the request. On
 * success the notice shows the server message, the payment draft is cleared and the refresh
 * counter is bumped. On failure the draft is kept, so a retry sends the same operation id.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

suspend fun payrollAccrualPay(
    api: MobileApi, bearer: String, branchId: Long,
    fields: Map<String, String>, draft: PayrollPaymentDraft,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    payrollPaymentDraft: MutableState<PayrollPaymentDraft?>,
    refresh: MutableIntState
) {
            saving.value = true
            try {
                // Map plus lets the right operand win, so these three entries replace any
                // same-named keys already in fields.
                val payload = fields + mapOf(
                    "action" to "payroll_accrual_pay",
                    "accrual_id" to text(draft.accrual, "id"),
                    "operation_id" to draft.operationId
                )
                val response = api.nativeSave(bearer, branchId, "erp-actions", payload)
                if (bool(response, "ok")) {
                    notice.value = text(response, "message")
                    payrollPaymentDraft.value = null
                    refresh.value += 1
                } else notice.value = "Ошибка: ${text(response, "error")}"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice.value = "Ошибка: повторите оплату — дубль не создастся."
            } finally {
                saving.value = false
            }
}
