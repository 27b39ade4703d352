/*
 * Adapts onStrings to a callback that takes three strings: short, vin and serial. The constructor
 * keeps the shared screen state, the API, the key and the branch. Each invoke forwards those with
 * the three strings at the end, passing the MutableState holders themselves so that onStrings
 * works on live state.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

@Suppress("UNCHECKED_CAST")
private class OnStrings(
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
) : (String, String, String) -> Unit {
    /**
     * short, vin and serial are all String, so the compiler will not flag them in the wrong order.
     * The same holds for message and editId.
     */
    override fun invoke(short: String, vin: String, serial: String) = onStrings(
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
        short,
        vin,
        serial,
    )
}
