/*
 * Returns the cache's journal snapshot for owner and the branch id's current value.
 */
package kz.torrovel.crm.ui

private fun flushedJournalSnapshot(
    cache: kz.torrovel.crm.data.NativeCache,
    owner: String,
    branchId: androidx.compose.runtime.MutableLongState,
): kz.torrovel.crm.data.NativeJournalSnapshot =
    cache.snapshot(owner, branchId.longValue)
