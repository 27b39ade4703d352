package kz.torrovel.crm.ui

import androidx.work.ListenableWorker

/**
 * Flushes the offline outbox and returns the worker result of the flush.
 */
private suspend fun flushOutbox(context: android.content.Context): ListenableWorker.Result =
    kz.torrovel.crm.data.NativeOutboxSync.flush(context)
