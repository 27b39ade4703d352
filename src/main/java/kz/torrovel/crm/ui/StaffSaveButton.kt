/*
 * Renders the staff editor's save button, which on tap launches a coroutine that reads the
 * editor's state holders into a flat form map and passes it to the save callback. The editor
 * closes only when save returns true.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun StaffSaveButton(
    scope: CoroutineScope,
    save: suspend (Map<String, String>) -> Boolean,
    person: JsonObject,
    name: MutableState<String>,
    phone: MutableState<String>,
    role: MutableState<String>,
    shift: MutableState<String>,
    commission: MutableState<String>,
    access: MutableState<Boolean>,
    login: MutableState<String>,
    password: MutableState<String>,
    specs: MutableState<Set<String>>,
    busy: Boolean,
    editor: MutableState<JsonObject?>,
) {
    TextButton(
        onClick = {
            scope.launch {
                val fields = buildMap {
                    put("action", "staff_save")
                    // An empty id is sent as "0".
                    put("staff_id", person.text("id").ifEmpty { "0" })
                    put("staff_name", name.value)
                    put("staff_phone", phone.value)
                    put("staff_role", role.value)
                    put("staff_shift", shift.value)
                    put("staff_commission", commission.value)
                    // Login and new password are sent only while cabinet access is on; otherwise
                    // all three keys are left out of the map.
                    if (access.value) {
                        put("staff_cabinet_access", "1")
                        put("staff_login", login.value)
                        put("staff_new_password", password.value)
                    }
                    // Each specialty gets an indexed key, so a set of two yields
                    // staff_specialties[0] and staff_specialties[1].
                    specs.value.forEachIndexed { index, value -> put("staff_specialties[$index]", value) }
                }
                if (save(fields)) editor.value = null
            }
        },
        enabled = !busy && !name.value.isBlank(),
    ) { Text("Сохранить") }
}
