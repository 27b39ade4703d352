/*
 * Adapts inventory draft submission to a callback that takes a request body. It holds the scope,
 * API, token, company, draft and the loading, error, saved and step states, and each call forwards
 * all of them with the body to submitInventory.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class InventoryDraftSubmit(
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val token: String,
    private val companyId: Long,
    private val draft: InventoryDraft,
    private val loading: MutableState<String?>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val step: MutableIntState,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(body: Map<String, Any?>) {
        submitInventory(scope, api, token, companyId, draft, loading, error, saved, step, body)
    }
}
