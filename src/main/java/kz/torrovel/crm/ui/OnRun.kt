/*
 * Wraps onRun as a callback with no arguments, so everything it needs comes from the constructor:
 * scope, context, branch, API, key and the screen's state holders. The holders are passed
 * themselves, not their values, so onRun acts on the current state whenever the callback fires.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

@Suppress("UNCHECKED_CAST")
private class OnRun(
    private val scope: CoroutineScope,
    private val context: Context,
    private val branch: Long,
    private val api: MobileApi,
    private val key: String,
    private val entries: MutableState<List<NativeJournalEntry>>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val history: MutableState<List<NativeEntryReceipt>>,
    private val selected: MutableState<NativeJournalEntry?>,
    private val scene: MutableState<String>,
    private val draft: MutableState<DetailingDraft>,
    private val editId: MutableState<String?>,
) : () -> Unit {
    /**
     * Here context, branch, api and key come before the state holders, unlike in the sibling
     * wrappers. message and editId share a type, so a swap compiles.
     */
    override fun invoke() = onRun(
        scope,
        context,
        branch,
        api,
        key,
        entries,
        message,
        busy,
        history,
        selected,
        scene,
        draft,
        editId,
    )
}
