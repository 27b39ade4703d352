/*
 * Adapts onKeyMap to a two-argument callback that takes a template string and a status map. The
 * constructor holds the shared state, the API, the key and the branch, and invoke forwards them
 * with both arguments. Because the MutableState holders themselves are passed, any updates the
 * callee makes land in the screen's own state.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

@Suppress("UNCHECKED_CAST")
private class OnKeyMap(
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
) : (String, Map<String, Boolean>) -> Unit {
    /**
     * The template goes after all captured values and before status. message and editId have the
     * same type, so a mix-up between them compiles unnoticed.
     */
    override fun invoke(template: String, status: Map<String, Boolean>) = onKeyMap(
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
        template,
        status,
    )
}
