/*
 * Runs one outbox flush through NativeOutboxSync and passes back its WorkManager result to the
 * caller.
 */
package kz.torrovel.crm.ui

import android.content.Context

import androidx.work.ListenableWorker

import kz.torrovel.crm.data.NativeOutboxSync

internal class OutboxFlushWorker(private val context: Context) {
  suspend operator fun invoke(): ListenableWorker.Result = NativeOutboxSync.flush(context)
}
