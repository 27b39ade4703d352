/*
 * Fetches the journal snapshot for branch, using whichever owner ownerState holds when the call
 * runs.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun nativeTireStorageStatusSnapshot1(cache: NativeCache, branch: Long, ownerState: MutableState<String>): NativeJournalSnapshot {
    return cache.snapshot(ownerState.value, branch)
}
