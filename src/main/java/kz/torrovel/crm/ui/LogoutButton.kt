/*
 * Exposes a "Выйти" text button as a composable function value that fits any `@Composable () ->
 * Unit` slot; tapping it runs onLogout.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class LogoutButton(private val onLogout: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = onLogout,
            content = { Text(text = "Выйти") }
        )
    }
}
