/*
 * Sends the user's new password and its repeat through save; only if save reports success are both
 * fields cleared and then onLogout called.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

internal suspend fun changeOwnPassword(
    save: suspend (Map<String, String>) -> Boolean,
    onLogout: () -> Unit,
    password: MutableState<String>,
    repeated: MutableState<String>,
) {
    val ok =
        save(
            mapOf(
                "action" to "change_own_password",
                "new_password" to password.value,
                "confirm_password" to repeated.value,
            ),
        )
    if (ok) {
        password.value = ""
        repeated.value = ""
        onLogout()
    }
}
