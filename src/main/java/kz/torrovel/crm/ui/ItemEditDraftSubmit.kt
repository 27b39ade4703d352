/*
 * Adapts item-edit submission to a callback that takes a request body. Besides scope, API, token,
 * company and draft, it carries loading, error, saved, reviewed and step states. Each call passes
 * everything, in that order, with the body to submitItemEdit.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class ItemEditDraftSubmit(
    private val scope: CoroutineScope,
    private val api: MobileApi,
    private val token: String,
    private val companyId: Long,
    private val draft: ItemEditDraft,
    private val loading: MutableState<String?>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val reviewed: MutableState<Boolean>,
    private val step: MutableIntState,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(body: Map<String, Any?>) {
        submitItemEdit(scope, api, token, companyId, draft, loading, error, saved, reviewed, step, body)
    }
}
