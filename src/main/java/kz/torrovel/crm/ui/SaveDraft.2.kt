package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

internal suspend fun saveDraft(cache: NativeCache, draft: MutableState<DetailingDraft>) {
    // The key is fixed, so any reader of the draft must use "detailing-draft".
    cache.put("detailing-draft", draft.value)
}
