/*
 * Persists the chosen AppLanguage code in private SharedPreferences and reads it back; load passes
 * the stored string, or null when nothing was saved, to AppLanguage.from.
 */
package kz.torrovel.crm.ui

import android.content.Context

object LanguageStore {
    private const val PREFS = "nara_language"
    private const val KEY = "language"

    fun load(context: Context): AppLanguage =
        AppLanguage.from(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))

    fun save(context: Context, language: AppLanguage) {
        // apply queues the disk write asynchronously, so save returns immediately.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language.code).apply()
    }
}
