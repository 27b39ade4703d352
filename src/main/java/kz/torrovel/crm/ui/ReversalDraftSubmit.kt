/*
 * Turns a reversal into a callback that takes the id of the transaction to reverse, rather than a
 * request body. Captured state is passed to submitReversal with draft placed before the API, as
 * both the constructor and the call order it.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class ReversalDraftSubmit(
    private val scope: CoroutineScope,
    private val draft: ReversalDraft,
    private val api: MobileApi,
    private val token: String,
    private val companyId: Long,
    private val loading: MutableState<String?>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val step: MutableIntState,
) : (String) -> Unit {
    override fun invoke(targetTransactionId: String) {
        submitReversal(scope, draft, api, token, companyId, loading, error, saved, step, targetTransactionId)
    }
}
