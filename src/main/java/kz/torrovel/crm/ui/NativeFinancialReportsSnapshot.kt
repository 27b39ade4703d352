/*
 * Fetches the journal snapshot for the current owner and branch from the given cache.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

/**
 * The owner value is read at call time.
 */
suspend fun nativeFinancialReportsSnapshot(
    cache: NativeCache,
    branch: Long,
    owner: MutableState<String>
): NativeJournalSnapshot = cache.snapshot(owner.value, branch)
