/*
 * Pairs the chosen theme with a callback that changes it.
 */
package kz.torrovel.crm.ui.theme

data class ThemeSelection(
    val selected: ThemePreference = ThemePreference.SYSTEM,
    val change: (ThemePreference) -> Unit = {},
)
