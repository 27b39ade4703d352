/*
 * Builds a journal snapshot from the cache for a branch, using the owner state's value at call
 * time.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

private fun nextSnapshot(cache: NativeCache, branch: Long, owner: MutableState<String>): NativeJournalSnapshot = cache.snapshot(owner.value, branch)
