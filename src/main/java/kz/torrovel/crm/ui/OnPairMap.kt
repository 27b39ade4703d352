/*
 * Packages onPairMap as a three-argument callback taking a template, a VIN string and a status
 * map. Captured state, the API, the key and the branch stay fixed for the object's life. Each
 * invoke sends them on with the three arguments and passes the MutableState holders themselves, so
 * onPairMap sees values as of the call.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

@Suppress("UNCHECKED_CAST")
private class OnPairMap(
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
) : (String, String, Map<String, Boolean>) -> Unit {
    /**
     * template and vin are both plain strings, and message and editId share a type as well.
     * Reordering either pair here still compiles and would silently pass wrong values.
     */
    override fun invoke(template: String, vin: String, status: Map<String, Boolean>) = onPairMap(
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
        vin,
        status,
    )
}
