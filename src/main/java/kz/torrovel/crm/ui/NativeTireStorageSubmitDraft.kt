/*
 * Stores the intake draft that draftState holds at call time in cache, under the fixed key
 * intake-draft.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

internal suspend fun nativeTireStorageSubmitDraft(cache: NativeCache, draftState: MutableState<TireIntakeDraft>) {
    cache.put("intake-draft", draftState.value)
}
