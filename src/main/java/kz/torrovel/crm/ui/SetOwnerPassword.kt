/*
 * Sends the owner's request to set another employee's password, with the selected employee id and
 * both entered values; on success only the two password fields are cleared and the selection
 * stays.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

internal suspend fun setOwnerPassword(
    save: suspend (Map<String, String>) -> Boolean,
    selected: MutableState<String>,
    other: MutableState<String>,
    otherRepeat: MutableState<String>,
) {
    val ok =
        save(
            mapOf(
                "action" to "owner_set_password",
                "password_employee_id" to selected.value,
                "new_password" to other.value,
                "confirm_password" to otherRepeat.value,
            ),
        )
    if (ok) {
        other.value = ""
        otherRepeat.value = ""
    }
}
