/*
 * Adapts purchase draft submission to a callback that accepts a request body. Scope, API, token,
 * company, draft and the loading, error, saved and step states are fixed at construction, and each
 * call relays them with the body to submitPurchase.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class PurchaseDraftSubmit(
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val token: String,
    private val companyId: Long,
    private val draft: PurchaseDraft,
    private val loading: MutableState<String?>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val step: MutableIntState,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(body: Map<String, Any?>) {
        submitPurchase(scope, api, token, companyId, draft, loading, error, saved, step, body)
    }
}
