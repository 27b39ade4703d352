/*
 * Exposes onPairMapRetry through the same template, VIN and status-map signature that OnPairMap
 * uses, and takes identical constructor fields. A caller can therefore swap one callback for the
 * other without changing how it is built or invoked. invoke forwards the captured state holders,
 * the API, the key and the branch with the three arguments.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torrovel.crm.data.MobileApi

@Suppress("UNCHECKED_CAST")
private class OnPairMapRetry(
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
     * The argument order must match onPairMapRetry exactly, because these are positional. template
     * and vin are interchangeable strings to the compiler, and so are message and editId.
     */
    override fun invoke(template: String, vin: String, status: Map<String, Boolean>) = onPairMapRetry(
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
