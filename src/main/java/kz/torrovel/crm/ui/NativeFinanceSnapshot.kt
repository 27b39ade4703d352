/*
 * Takes the cache's journal snapshot for the given branch and for the owner value read when the
 * call is made.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

internal suspend fun nativeFinanceSnapshot(cache: NativeCache, branch: Long, owner: MutableState<String>): NativeJournalSnapshot = cache.snapshot(owner.value, branch)
