/*
 * Runs NativeOutboxSync.flush for the context and returns its WorkManager result unchanged.
 */
package kz.torrovel.crm.ui

import android.content.Context

import androidx.work.ListenableWorker

import kz.torrovel.crm.data.NativeOutboxSync

internal suspend fun nativeWorkspaceOutboxFlush(context: Context): ListenableWorker.Result =
    NativeOutboxSync.flush(context)
