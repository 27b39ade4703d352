/*
 * Returns cache.snapshot for branch, keyed by the owner that ownerState holds at the moment of the
 * call.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun nativeTireStorageSubmitSnapshot3(cache: NativeCache, branch: Long, ownerState: MutableState<String>): NativeJournalSnapshot {
    return cache.snapshot(ownerState.value, branch)
}
