/*
 * Saves a draft by first updating the Compose state, then writing it to the cache on the IO
 * dispatcher.
 */
package kz.torrovel.crm.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeDraft

private suspend fun nativeDraftSave(
    requestDraft: androidx.compose.runtime.MutableState<NativeDraft?>,
    localCache: NativeCache,
    value: NativeDraft,
) {
    // This is set before the cache write, so the state holds the new draft while the disk write is
    // still running.
    requestDraft.value = value
    withContext(Dispatchers.IO) { localCache.put(value) }
}
