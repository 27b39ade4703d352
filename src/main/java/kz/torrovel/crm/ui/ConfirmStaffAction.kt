/*
 * Sends an action with the person's id through the save callback, and clears the confirmation
 * state only when save reports success.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private suspend fun confirmStaffAction(
    save: suspend (Map<String, String>) -> Boolean,
    action: String,
    person: JsonObject,
    confirm: MutableState<Pair<String, JsonObject>?>,
) {
    if (save(mapOf("action" to action, "staff_id" to person.text("id")))) {
        confirm.value = null
    }
}
