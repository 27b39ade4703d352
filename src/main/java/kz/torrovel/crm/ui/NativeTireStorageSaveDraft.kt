package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache

/**
 * Stores the current intake draft in the cache.
 */
internal suspend fun nativeTireStorageSaveDraft(
    cache: NativeCache,
    draft: MutableState<TireIntakeDraft>
) {
    // This uses one fixed key for every branch.
    cache.put("intake-draft", draft.value)
}
