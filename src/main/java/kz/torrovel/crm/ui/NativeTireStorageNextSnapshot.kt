package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * Takes the cached journal snapshot for the current owner and branch.
 */
suspend fun nativeTireStorageNextSnapshot(
    cache: NativeCache,
    branch: Long,
    owner: MutableState<String>
): NativeJournalSnapshot = cache.snapshot(owner.value, branch)
