/*
 * Persists the user's appearance choice in private SharedPreferences, keyed by the enum constant's
 * name. It also renders that choice as filter chips. ThemeSelector reads the current
 * ThemeSelection from LocalThemeSelection and routes each tap to its change method. isDark turns a
 * stored preference plus the system setting into the Boolean that NaRaTheme takes.
 */
package kz.torrovel.crm.ui.theme

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * label is shown on the chip only, while storage uses name. Renaming a constant therefore makes
 * previously saved values parse back to SYSTEM.
 */
enum class ThemePreference(
    val label: String,
) {
    SYSTEM("Как на устройстве"),
    LIGHT("Светлая"),
    DARK("Тёмная"),
    ;

    /**
     * For example, SYSTEM with systemDark true gives true. DARK and LIGHT ignore systemDark.
     */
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
         * Matching is exact and case-sensitive, so null, unknown or lowercase values all yield
         * SYSTEM.
         */
        fun parse(value: String?): ThemePreference = entries.firstOrNull { it.name == value } ?: SYSTEM

        fun load(context: Context): ThemePreference =
            parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))

        fun save(
            context: Context,
            value: ThemePreference,
        ) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, without reporting failure.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, value.name).apply()
        }
    }
}

/**
 * With no provider above the caller, the default ThemeSelection() is used. Replacing the provided
 * value recomposes the whole subtree under the provider.
 */
val LocalThemeSelection: ProvidableCompositionLocal<ThemeSelection> =
    staticCompositionLocalOf { ThemeSelection() }

@Composable
fun ThemeSelector() {
    val section = LocalThemeSelection.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Оформление", style = MaterialTheme.typography.titleSmall)
        ThemePreference.entries.forEach { preference ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip sits in its own full-width Row, so the options stack vertically.
                // selected compares enum constants directly.
                FilterChip(
                    selected = section.selected == preference,
                    onClick = { section.change(preference) },
                    label = { Text(preference.label) },
                )
            }
        }
    }
}
