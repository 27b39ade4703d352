/*
 * Turns payroll payment draft submission into a body-taking callback. The constructor captures
 * scope, API, token, company, draft and the loading, error, saved and step states, and every
 * invocation forwards them together with the body to submitPayrollPayment.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class PayrollPaymentDraftSubmit(
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val token: String,
    private val companyId: Long,
    private val draft: PayrollPaymentDraft,
    private val loading: MutableState<String?>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val step: MutableIntState,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(body: Map<String, Any?>) {
        submitPayrollPayment(scope, api, token, companyId, draft, loading, error, saved, step, body)
    }
}
