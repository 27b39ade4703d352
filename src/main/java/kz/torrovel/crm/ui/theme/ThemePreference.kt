package kz.torrovel.crm.ui.theme

import android.content.Context

enum class ThemePreference(
    val label: String,
) {
    SYSTEM("Как на устройстве"),
    LIGHT("Светлая"),
    DARK("Тёмная"),
    ;

    fun isDark(systemDark: Boolean): Boolean =
        when (this) {
            DARK -> true
            SYSTEM -> systemDark
            LIGHT -> false
        }

    companion object {
        private const val PREFS = "nara_appearance"
        private const val KEY = "theme"

        /**
         * Matches enum names exactly, so null, unknown or renamed values fall back to SYSTEM.
         */
        fun parse(value: String?): ThemePreference = entries.firstOrNull { it.name == value } ?: SYSTEM

        fun load(context: Context): ThemePreference =
            parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))

        fun save(
            context: Context,
            value: ThemePreference,
        ) {
            // Stores the name that parse reads back; apply writes asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, value.name).apply()
        }
    }
}
