/*
 * Runs a WorkManager background sync for the restored session and its chosen branch: it stores the
 * server's tariff config in the local database, posts wash-finish notifications and refreshes tire
 * booking notifications, then re-enqueues itself. The periodic loop lives under the unique name
 * "fenix-sync-loop", and schedule must be called once to start it. Manual runs from now go under
 * "fenix-sync-now" with "manual" set and never reschedule. showNotifications keeps its state in
 * shared preferences: the set of active session ids plus a last-shown time per session. It uses
 * that state to cancel notifications that are no longer current and to throttle repeats.
 */
package kz.torrovel.crm.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kz.torrovel.crm.MainActivity
import kz.torrovel.crm.R
import kz.torrovel.crm.data.ApiFactory
import kz.torrovel.crm.data.FenixDatabase
import kz.torrovel.crm.data.ServerConfigEntity
import kz.torrovel.crm.data.SessionStore
import kz.torrovel.crm.data.WashNotificationsResponse
import kz.torrovel.crm.data.WebSyncWorker

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val dao = FenixDatabase.get(applicationContext).dao()
        // Returning early skips scheduleNext, so with no session or token the loop stops until
        // schedule or now is called again.
        val session = SessionStore(applicationContext).restoreSession() ?: return Result.success()
        val token = session.tokens?.accessToken ?: return Result.success()
        val branches = applicationContext.getSharedPreferences("fenix_active_branch", android.content.Context.MODE_PRIVATE)
        // The key joins the organization and user ids, and a null id becomes the text "null". The
        // 0L default only selects a branch if some branch has id 0.
        val savedBranchId = branches.getLong("branch_${session.organization?.id}_${session.user?.id}", 0L)
        // Fall back to the first branch when the saved one is not in the session.
        val branch = session.branches.firstOrNull { it.id == savedBranchId }
            ?: session.branches.firstOrNull() ?: return Result.success()
        val api = ApiFactory.create()
        return try {
            WebSyncWorker.schedule(applicationContext)
            // Each network step is wrapped on its own so one failure does not block the others.
            // CancellationException is rethrown so WorkManager can still stop the worker.
            val config = runCatching { api.config("Bearer $token", branch.id) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
            // The whole response is serialized with Gson and stored under the fixed key "tariffs",
            // and only when the server reports ok.
            if (config?.ok == true) {
                dao.upsertConfig(
                    ServerConfigEntity(
                        key = "tariffs",
                        version = config.version,
                        json = Gson().toJson(config),
                        updatedAt = System.currentTimeMillis(),
                    )
                )
            }
            val notifications = runCatching { api.notifications("Bearer $token", branch.id) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
            // When this fetch fails, nothing is cancelled or posted, so notifications already
            // shown stay as they are.
            if (notifications?.ok == true) showNotifications(applicationContext, notifications)
            runCatching { TireBookingNotifications.refresh(applicationContext, api, session, branch) }
                .onFailure { if (it is CancellationException) throw it }
            // The interval comes from the server, falls back to 5 and is clamped to 1..120. For
            // example, 0 becomes 1 and 300 becomes 120.
            if (!inputData.getBoolean("manual", false)) {
                // This run is the unfinished member of the unique chain, so APPEND_OR_REPLACE
                // queues the next run after it rather than cancelling it.
                scheduleNext(
                    context = applicationContext,
                    afterMinutes = (notifications?.repeatMinutes ?: 5).coerceIn(1, 120),
                    policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
                )
            }
            Result.success()
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            // Per-call failures are already swallowed above, so this catches errors such as the
            // database write or scheduling. Retry re-runs this same request with backoff instead
            // of scheduling a new one.
            Result.retry()
        }
    }

    companion object {
        fun schedule(context: Context) {
            // KEEP leaves any pending or running loop request alone, so repeated calls do not
            // reset its delay.
            scheduleNext(context, 1, ExistingWorkPolicy.KEEP)
        }

        private fun scheduleNext(context: Context, afterMinutes: Int, policy: ExistingWorkPolicy) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setInitialDelay(afterMinutes.toLong(), TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("fenix-sync-loop", policy, request)
        }

        /**
         * Synchronized on the companion so concurrent callers in one process do not interleave the
         * read-modify-write of the preference state.
         */
        @Synchronized
        fun showNotifications(context: Context, response: WashNotificationsResponse) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val prefsState = context.getSharedPreferences("fenix_notify_state", android.content.Context.MODE_PRIVATE)

            // When notifications are disabled or not allowed, the current set is empty, so every
            // previously shown session is cancelled below.
            val currentSessionIds = if (response.enabled && response.allowed) response.items.map { it.id.toString() }.toSet() else emptySet()
            // The set is copied because a set returned by getStringSet must not be modified.
            val previousSessionIds = prefsState.getStringSet("active_sessions", emptySet())?.toSet() ?: emptySet()

            // Notification ids are the session id offset by 10000.
            previousSessionIds.minus(currentSessionIds).forEach { staleId ->
                val sessionId = staleId.toLongOrNull() ?: return@forEach
                manager.cancel((10000L + sessionId).toInt())
                // Removing the timestamp lets a returning session be shown at once rather than
                // waiting out the repeat interval.
                prefsState.edit().remove("session_$sessionId").apply()
            }
            // The active set is saved before the permission and setting checks, so it follows the
            // server even when nothing is posted.
            prefsState.edit().putStringSet("active_sessions", currentSessionIds).apply()

            if (!response.enabled || !response.allowed) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            val nativeSettings = context.getSharedPreferences("fenix_native_settings", android.content.Context.MODE_PRIVATE)
            if (!nativeSettings.getBoolean("notifications_enabled", true)) return
            val shouldPlaySound = nativeSettings.getBoolean("sound_enabled", true) && response.sound
            // A channel's sound and vibration cannot be changed by the app after creation, so each
            // combination gets its own channel id, four in all.
            val channelId = "wash_finish_v3_" + (if (shouldPlaySound) "sound" else "silent") + if (response.vibration) "_vibrate" else "_no_vibrate"
            val channel = NotificationChannel(
                                channelId,
                                if (shouldPlaySound) "Завершение мойки — со звуком" else "Завершение мойки — без звука",
                                NotificationManager.IMPORTANCE_HIGH,
                            ).apply {
                                description = "Уведомления Acme Desk о завершении работ"
                                enableVibration(response.vibration)
                                if (shouldPlaySound) {
                                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                                } else {
                                    setSound(null, null)
                                }
                            }
                            manager.createNotificationChannel(channel)
            val now = System.currentTimeMillis()
            // For example, repeatMinutes 5 gives 300000 ms, and 0 or a negative value gives 60000
            // ms.
            val repeatMillis = response.repeatMinutes.coerceAtLeast(1) * 60_000L
            response.items.forEach { item ->
                val key = "session_${item.id}"
                val lastShown = prefsState.getLong(key, 0L)
                // A zero timestamp means the session has never been shown. With a 5-minute repeat,
                // a run 4 minutes after the last post skips it, and a run 5 minutes after re-posts
                // it.
                if (lastShown != 0L && now - lastShown < repeatMillis) return@forEach
                val launch = Intent(context, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                // The session id serves as the request code, which keeps a separate PendingIntent
                // for each session.
                val pending = PendingIntent.getActivity(
                    context,
                    item.id.toInt(),
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val notification = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.fenix_crm_native_logo)
                    .setContentTitle(item.title.ifBlank { "Acme Desk" })
                    .setContentText(item.message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(item.message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .setOnlyAlertOnce(!response.untilReady)
                    .setSilent(!shouldPlaySound)
                    .apply {
                        if (shouldPlaySound) setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    }
                    .build()
                NotificationManagerCompat.from(context)
                    .notify((10000L + item.id).toInt(), notification)
                // The timestamp is written only after posting, so skipped items keep their older
                // time.
                prefsState.edit().putLong(key, now).apply()
            }
        }

        /**
         * Makes sure the loop exists, then enqueues one immediate run without delay. KEEP turns
         * this into a no-op while an earlier manual run is still pending or running.
         */
        fun now(context: Context) {
            schedule(context)
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setInputData(workDataOf("manual" to true))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("fenix-sync-now", ExistingWorkPolicy.KEEP, request)
        }
    }
}
