/*
 * Exposes NativeOutboxSync.flush to the ui package and returns its WorkManager result unchanged.
 */
package kz.torrovel.crm.ui

import android.content.Context
import androidx.work.ListenableWorker
import kz.torrovel.crm.data.NativeOutboxSync

internal suspend fun nativeFinanceFlush(context: Context): ListenableWorker.Result = NativeOutboxSync.flush(context)
