/*
 * Sends the selected employee's extra permissions through save as one flat string map.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState

internal suspend fun savePermissionSettings(
    save: suspend (Map<String, String>) -> Boolean,
    selected: MutableState<String>,
    allowed: MutableState<Set<String>>,
) {
    save(
        buildMap {
            put("action", "save_extra_permissions")
            put("permission_employee_id", selected.value)
            // Two allowed capabilities give keys capabilities[0] and capabilities[1], in set
            // iteration order.
            allowed.value.forEachIndexed { i, k -> put("capabilities[$i]", k) }
        },
    )
}
