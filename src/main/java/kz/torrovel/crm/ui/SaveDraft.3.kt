package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

/**
 * Writes draft.value as read at call time under draftKey.
 */
private fun saveDraft(cache: NativeCache, draftKey: String, draft: MutableState<TireDraft>) {
    cache.put(draftKey, draft.value)
}
