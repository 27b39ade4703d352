/*
 * Posts a payroll_accrual_create action for the draft's employee. Success shows the server
 * message, drops the draft and bumps refresh, while a failure leaves the draft in place.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

internal suspend fun savePayrollAccrual(
    api: MobileApi,
    bearer: String,
    branchId: Long,
    fields: Map<String, String>,
    draft: PayrollAccrualDraft,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    payrollAccrualDraft: MutableState<PayrollAccrualDraft?>,
    refresh: MutableIntState,
) {
    // Stays true until the finally block resets it, even on cancellation.
    saving.value = true
    try {
        val result = api.nativeSave(bearer, branchId, "erp-actions", fields + mapOf("action" to "payroll_accrual_create", "employee_id" to draft.employee.text("id"), "operation_id" to draft.operationId))
        if (result.bool("ok")) {
            notice.value = result.text("message")
            payrollAccrualDraft.value = null; refresh.intValue = refresh.intValue + 1
        } else notice.value = "Ошибка: ${result.text("error")}"
    } catch (cancel: CancellationException) {
        // Cancellation propagates, while other exceptions below keep the draft and its operationId
        // so the user can resend the same operation.
        throw cancel
    } catch (_: Exception) { notice.value = "Ошибка: повторите с тем же номером операции." } finally { saving.value = false }
}
