/*
 * Turns a tire-dashboard response into one high-priority notification per pending booking not yet
 * announced to the current owner. refresh fetches today's dashboard for a tires branch and hands
 * it to show. show checks permission and settings, cancels notifications for bookings no longer
 * pending, posts new ones, and stores per-owner "seen" and "active" id sets in shared preferences.
 * clearOwner cancels whatever is recorded as active. Every path derives notification ids from the
 * same "owner:booking:id" string hash, so they must stay in step.
 */
package kz.torrovel.crm.sync

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kz.torrovel.crm.MainActivity
import kz.torrovel.crm.R
import kz.torrovel.crm.data.ApiBranch
import kz.torrovel.crm.data.EmployeeWorkspaceRoute
import kz.torrovel.crm.data.LoginResponse
import kz.torrovel.crm.data.MobileApi

object TireBookingNotifications {
  private const val CHANNEL = "tire_online_bookings_v1"
  val openOnline = MutableStateFlow(false)
  val requestedOwner = MutableStateFlow("")
  /**
   * Missing or JSON-null members read as an empty string, so checks such as ok == "true" fail when
   * the field is absent.
   */
  private fun JsonObject.text(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
  fun show(context: Context, owner: String, company: String, response: JsonObject) {
    // Returns silently unless the server reported ok, POST_NOTIFICATIONS is granted on Android 13
    // and later, and the user's notifications_enabled setting (default true) is on.
    if (response.text("ok") != "true" || Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED || !context.getSharedPreferences("fenix_native_settings", Context.MODE_PRIVATE).getBoolean("notifications_enabled", true)) return
    val preferences = context.getSharedPreferences("tire_booking_notifications", Context.MODE_PRIVATE)
    // Copied into a new set because the set returned by SharedPreferences must not be modified.
    val seen = preferences.getStringSet("seen:$owner", emptySet()).orEmpty().toMutableSet()
    val pending = response.getAsJsonArray("pending")?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }.orEmpty()
    // Blank ids are dropped here, so they never cancel or count as active.
    val currentIds = pending.map { it.text("id") }.filter { it.isNotBlank() }.toSet()
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Онлайн-заявки на шиномонтаж", NotificationManager.IMPORTANCE_HIGH))
    val activeBefore = preferences.getStringSet("active:$owner", emptySet()).orEmpty()
    // A truncated list may omit still-pending bookings, so only a complete list can dismiss stale notifications
    if (response.text("pending_truncated") != "true") activeBefore.minus(currentIds).forEach { manager.cancel("$owner:booking:$it".hashCode()) }
    // A booking is announced once per owner; once its id is in seen, it is not reposted even after
    // its notification is dismissed.
    pending.filter { it.text("id") !in seen }.forEach { booking ->
      val bookingId = booking.text("id")
      val notificationId = "$owner:booking:$bookingId".hashCode()
      val intent = Intent(context, MainActivity::class.java)
        .putExtra("open_tire_online", true)
        .putExtra("tire_owner", owner)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      // Using the notification id as the request code keeps each booking's PendingIntent separate,
      // since intents differing only in extras would otherwise match.
      val openIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      // take(16) keeps an ISO timestamp down to the minute and drops seconds and offset.
      val text = "Новая заявка · " + booking.text("starts_at").take(16)
      NotificationManagerCompat.from(context).notify(notificationId, NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_stat_nara).setContentTitle(company.ifBlank { "NaRa CRM" }).setContentText(text).setContentIntent(openIntent).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).build())
      seen += bookingId
    }
    // On a truncated list, the old active ids are kept alongside the current ones so later
    // complete lists can still cancel them; seen is capped at 2,000 ids.
    preferences.edit().putStringSet("seen:$owner", seen.takeLastBounded(2_000)).putStringSet("active:$owner", if (response.text("pending_truncated") == "true") activeBefore + currentIds else currentIds).apply()
  }

  /**
   * Leaves seen untouched, so cleared bookings are not announced again on the next refresh.
   */
  fun clearOwner(context: Context, owner: String) {
    val preferences = context.getSharedPreferences("tire_booking_notifications", Context.MODE_PRIVATE)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    preferences.getStringSet("active:$owner", emptySet()).orEmpty().forEach { manager.cancel("$owner:booking:$it".hashCode()) }
    preferences.edit().remove("active:$owner").apply()
  }
  // Keeps the `limit` numerically highest ids once the set grows past the limit
  private fun Set<String>.takeLastBounded(limit: Int) = if (size <= limit) this else sortedByDescending { it.toLongOrNull() ?: 0L }.take(limit).toSet()

  suspend fun refresh(context: Context, api: MobileApi, session: LoginResponse, point: ApiBranch) {
    // Only tires branches are polled, and performer roles get no booking notifications.
    if (point.unitCode != "tires" || EmployeeWorkspaceRoute.isPerformer(session.user?.role)) return
    val today = LocalDate.now().toString()
    val response = api.nativeScreen("Bearer ${session.tokens?.accessToken.orEmpty()}", point.id, "tire-dashboard", mapOf("branch" to "0", "from" to today, "to" to today))
    // Null organization or user ids end up as the text "null" inside the owner key.
    show(context, owner = "${session.organization?.id}:${session.user?.id}", company = session.organization?.brandName ?: session.organization?.name.orEmpty(), response = response)
  }
}
