/*
 * Persists update-check timing and a deferred version code in private SharedPreferences to satisfy
 * AppUpdateMemory.
 */
package kz.torrovel.crm.ui

import android.content.Context

import kz.torrovel.crm.data.AppUpdateMemory

internal class UpdatePreferences(context: Context) : AppUpdateMemory {
  /**
   * Uses the application context so that no Activity is held; each value reads as 0 until it is
   * first written.
   */
  private val prefs = context.applicationContext.getSharedPreferences("nara_app_updates", Context.MODE_PRIVATE)
  /**
   * Setters use apply(), so the write to disk finishes after the setter returns.
   */
  override var nextAutomaticCheck: Long
    get() = prefs.getLong("next_check", 0L)
    set(v) = prefs.edit().putLong("next_check", v).apply()
  override var deferredCode: Long
    get() = prefs.getLong("deferred_code", 0L)
    set(v) = prefs.edit().putLong("deferred_code", v).apply()
  override var deferredUntil: Long
    get() = prefs.getLong("deferred_until", 0L)
    set(v) = prefs.edit().putLong("deferred_until", v).apply()
}
