package kz.torrovel.crm.ui

import android.os.Trace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the cached journal snapshot for the current owner/branch off the main
 * thread; demo mode gets the empty snapshot.
 */
internal suspend fun refreshJournalSnapshot(
    demo: Boolean,
    cache: kz.torrovel.crm.data.NativeCache,
    owner: String,
    branchId: androidx.compose.runtime.MutableLongState,
    journalSnapshot: androidx.compose.runtime.MutableState<kz.torrovel.crm.data.NativeJournalSnapshot>,
) {
    val snapshot =
        if (demo) {
            kz.torrovel.crm.data.NativeJournalSnapshot.EMPTY
        } else {
            withContext(Dispatchers.IO) {
                // The trace section wraps only the cache read; finally closes it when snapshot
                // throws, keeping begin and end paired on one thread.
                Trace.beginSection("FenixJournalSnapshot")
                try {
                    cache.snapshot(owner, branchId.longValue)
                } finally {
                    Trace.endSection()
                }
            }
        }
    // Assigned after withContext returns, so the write happens on the caller's context.
    journalSnapshot.value = snapshot
}
