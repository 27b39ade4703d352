/*
 * Turns onMap into a callback that takes only a status map, so a caller needs nothing but that
 * map. The constructor holds the scope, the context, the API, the key, the branch and the state
 * holders. invoke hands all of them to onMap with the map placed last, so the callee works on the
 * live state.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

@Suppress("UNCHECKED_CAST")
private class OnMap(
    private val scope: CoroutineScope,
    private val entries: MutableState<List<NativeJournalEntry>>,
    private val message: MutableState<String?>,
    private val branch: Long,
    private val busy: MutableState<Boolean>,
    private val history: MutableState<List<NativeEntryReceipt>>,
    private val selected: MutableState<NativeJournalEntry?>,
    private val context: Context,
    private val api: MobileApi,
    private val key: String,
    private val scene: MutableState<String>,
    private val draft: MutableState<DetailingDraft>,
    private val editId: MutableState<String?>,
) : (Map<String, Boolean>) -> Unit {
    /**
     * The call order follows onMap's parameters, not this constructor's. message and editId are
     * both nullable string states, so the compiler cannot catch a swap between them.
     */
    override fun invoke(status: Map<String, Boolean>) = onMap(
        scope,
        entries,
        message,
        branch,
        busy,
        history,
        selected,
        context,
        api,
        key,
        scene,
        draft,
        editId,
        status,
    )
}
