/*
 * Hands outbox flushing to NativeOutboxSync and returns its WorkManager result unchanged.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.work.ListenableWorker
import kz.torrovel.crm.data.NativeOutboxSync

private suspend fun flushOutbox(context: Context): ListenableWorker.Result {
    return NativeOutboxSync.flush(context)
}
