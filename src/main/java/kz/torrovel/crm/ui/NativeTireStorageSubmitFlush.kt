/*
 * Hands the context to NativeOutboxSync.flush and passes its WorkManager Result straight back.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.work.ListenableWorker
import kz.torrovel.crm.data.NativeOutboxSync

internal suspend fun nativeTireStorageSubmitFlush(context: Context): ListenableWorker.Result {
    return NativeOutboxSync.flush(context)
}
