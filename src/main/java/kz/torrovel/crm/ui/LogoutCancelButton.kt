/*
 * Composable "Остаться" text button, shaped as a function value for a dialog button slot, that
 * dismisses the logout confirmation by resetting the shared logoutConfirm flag.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LogoutCancelButton(
    private val logoutConfirm: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = { logoutConfirm.value = false },
            content = { Text(text = "Остаться") }
        )
    }
}
