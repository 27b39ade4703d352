/*
 * Runs the outbox flush in the background through WorkManager. schedule enqueues a one-time job
 * that waits for a connected network, and doWork hands the work to NativeOutboxSync.flush.
 */
package kz.torrovel.crm.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class WebSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * The Result from flush is returned unchanged, so a retry result triggers the 30-second
     * exponential backoff set in schedule.
     */
    override suspend fun doWork(): Result = NativeOutboxSync.flush(applicationContext)

    companion object {
        // Дожидаемся сети и обрабатываем очередь фоном.
        fun schedule(context: Context) {
            val req = OneTimeWorkRequest.Builder(WebSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE under one fixed name chains this request after any queued one, so
            // repeated calls never run flushes side by side.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "fenix-web-outbox", ExistingWorkPolicy.APPEND_OR_REPLACE, req
            )
        }
    }
}
