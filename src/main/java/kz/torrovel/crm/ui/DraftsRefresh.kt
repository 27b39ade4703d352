/*
 * Wraps a drafts refresh as a plain no-argument callback. The constructor captures the coroutine
 * scope, API, token, company and the shared loading, error, saved, reviewed, step and step-count
 * states. Each invocation passes them unchanged to refreshDrafts.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

class DraftsRefresh(
    private val scope: CoroutineScope,
    private val loading: MutableState<String?>,
    private val error: MutableState<String?>,
    private val api: MobileApi,
    private val token: String,
    private val companyId: Long,
    private val saved: MutableState<Map<String, Any?>?>,
    private val reviewed: MutableState<Map<String, Any?>?>,
    private val step: MutableState<DraftStep>,
    private val stepCount: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refreshDrafts(scope, loading, error, api, token, companyId, saved, reviewed, step, stepCount)
    }
}
