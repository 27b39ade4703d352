/*
 * Hands a form draft either to a create callback or to a NativeCache, which stores it under a key.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeDraft
import kz.torrovel.crm.data.NativeCache

internal suspend fun saveDraft(
    onCreate: suspend (NativeDraft) -> Boolean,
    draft: MutableState<NativeDraft>,
    saving: MutableState<Boolean>,
) {
    // saving goes back to false only when onCreate returns false; a success leaves it true.
    if (!onCreate(draft.value)) saving.value = false
}

internal suspend fun saveDraft(cache: NativeCache, draft: MutableState<DetailingDraft>) {
    cache.put("detailing-draft", draft.value)
}

private fun saveDraft(cache: NativeCache, draftKey: String, draft: MutableState<TireDraft>) {
    cache.put(draftKey, draft.value)
}
