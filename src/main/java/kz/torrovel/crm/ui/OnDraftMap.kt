/*
 * Wraps onDraftMap as a function object that takes a status map. The constructor captures the
 * screen's state holders, the API, the key, the context and the branch, and each invoke passes
 * them on together with the map. The MutableState holders themselves are captured, so the callee
 * reads and writes their current values rather than copies taken at construction.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

@Suppress("UNCHECKED_CAST")
private class OnDraftMap(
    private val scope: CoroutineScope,
    private val entries: MutableState<List<NativeJournalEntry>>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val branch: Long,
    private val history: MutableState<List<NativeEntryReceipt>>,
    private val selected: MutableState<NativeJournalEntry?>,
    private val scene: MutableState<String>,
    private val context: Context,
    private val api: MobileApi,
    private val key: String,
    private val draft: MutableState<DetailingDraft>,
    private val editId: MutableState<String?>,
    private val caution: MutableState<String?>,
) : (Map<String, Boolean>) -> Unit {
    /**
     * Arguments are positional. message, editId and caution share one type, so swapping any two of
     * them here would still compile.
     */
    override fun invoke(status: Map<String, Boolean>) = onDraftMap(
        scope,
        entries,
        message,
        busy,
        branch,
        history,
        selected,
        scene,
        context,
        api,
        key,
        draft,
        editId,
        caution,
        status,
    )
}
