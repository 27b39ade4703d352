/*
 * Ties tire-booking push notifications to the signed-in CRM session. bind checks eligibility,
 * stores an owner key and company name in private preferences, and asks Firebase Messaging to
 * register. The messaging service passes the resulting installation id to registered, which saves
 * it and queues the registration worker. show displays incoming messages only for the stored
 * owner, clearLocal wipes all of that state, and status holds progress text for observers.
 */
package kz.torrovel.crm.sync

import android.content.Context
import android.content.SharedPreferences

import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.coroutines.flow.MutableStateFlow

import kz.torrovel.crm.data.EmployeeWorkspaceRoute
import kz.torrovel.crm.data.LoginResponse

object CrmPush {
    val status = MutableStateFlow("Push ещё не подключён")
    fun bind(context: Context, session: LoginResponse?) {
        // Eligible only with tokens, at least one branch whose unitCode is "tires", and a role
        // that isPerformer rejects; a null session fails here and falls through to clearLocal.
        val eligible = session?.tokens != null && session.branches.any { it.unitCode == "tires" } && !EmployeeWorkspaceRoute.isPerformer(session.user?.role)
        if (!eligible) return clearLocal(context)
        // Owner key is "<organization id>:<user id>"
        val owner = "${session?.organization?.id}:${session?.user?.id}"
        // When a different owner was stored before, that owner's tire-booking notifications are
        // cleared before the key is overwritten.
        owner(context)?.takeIf { it != owner }?.let { TireBookingNotifications.clearOwner(context, it) }
        // commit writes synchronously, so registered and show can read the owner right away. The
        // company name falls back from brandName to name to an empty string.
        prefs(context).edit().putString("owner", owner).putString("company", session?.organization?.brandName ?: session?.organization?.name.orEmpty()).commit()
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) { status.value = "Разрешите уведомления в настройках Android"; return }
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != com.google.android.gms.common.ConnectionResult.SUCCESS) { status.value = "Push требует сервисы Google Play"; return }
        runCatching {
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            FirebaseMessaging.getInstance().register().addOnFailureListener { status.value = "Не удалось подключить push. Повторите позже." }
        }.onFailure { status.value = "Не удалось подключить push" }
    }
    fun registered(context: Context, fid: String) {
        // Ids must be 10 to 256 letters, digits, underscores or hyphens; any other id is dropped
        // without a status change.
        if (!fid.matches(Regex("[A-Za-z0-9_-]{10,256}"))) return
        owner(context) ?: return
        prefs(context).edit().putString("fid", fid).apply()
        status.value = "Подключаем уведомления…"
        // REPLACE lets the newest id supersede any queued registration, and the job waits for a
        // network connection.
        WorkManager.getInstance(context).enqueueUniqueWork("nara-crm-push-registration", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(CrmPushRegistrationWorker::class.java).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }
    fun clearLocal(context: Context) {
        // Read before the preferences are cleared, so Firebase is only disabled and unregistered
        // when a binding existed.
        val hadRegistration = owner(context) != null
        owner(context)?.let { TireBookingNotifications.clearOwner(context, it) }
        prefs(context).edit().clear().commit()
        WorkManager.getInstance(context).cancelUniqueWork("nara-crm-push-registration")
        if (hadRegistration) runCatching { FirebaseMessaging.getInstance().isAutoInitEnabled = false; FirebaseMessaging.getInstance().unregister() }
        status.value = "Push отключён"
    }
    internal fun fid(context: Context) = prefs(context).getString("fid", null)
    internal fun owner(context: Context) = prefs(context).getString("owner", null)
    internal fun show(context: Context, data: Map<String, String>) {
        val owner = owner(context) ?: return
        // Example: with stored owner "5:12", data owner "5:12", type "tire_online" and event_id
        // "4821" passes, as does "test-" followed by 16 lowercase hex digits; anything else is
        // ignored.
        if (data["owner"] != owner || data["type"] != "tire_online" || data["event_id"]?.matches(Regex("(?:[0-9]{1,20}|test-[a-f0-9]{16})")) != true) return
        // Builds a minimal pending-bookings payload holding just the pushed event
        TireBookingNotifications.show(context, owner, prefs(context).getString("company", null).orEmpty(), JsonObject().apply { addProperty("ok", true); addProperty("pending_truncated", true); add("pending", JsonArray().apply { add(JsonObject().apply { addProperty("id", data["event_id"]); addProperty("starts_at", "") }) }) })
    }
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("nara_crm_push", Context.MODE_PRIVATE)
}
