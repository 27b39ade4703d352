/*
 * Renders one staff member's card from a JSON person object: name, role label, phone, specialty
 * labels, shift for administrators and commission for some roles. The edit, fire and delete
 * buttons only store the person in editor or confirm, with an action key, for an outer handler.
 * Fire and delete also need flags in data.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

@Composable
fun ColumnScope.NativeStaffPanel(
    person: JsonObject,
    roles: List<Pair<String, String>>,
    secondShift: String,
    firstShift: String,
    tireBranch: Boolean,
    data: JsonObject,
    specialties: List<Pair<String, String>>,
    editor: MutableState<JsonObject?>,
    confirm: MutableState<Pair<String, JsonObject>?>
) {
    Text(person.text("name"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // Falls back to the raw role code when no pair in roles matches it.
    Text(roles.firstOrNull { it.first == person.text("role") }?.second ?: person.text("role"))
    Text(person.text("phone"))
    val sp = person.getAsJsonArray("specialties")?.map { it.asString }.orEmpty()
    if (sp.isNotEmpty()) {
        // Codes with no matching label are dropped, so fewer names than codes may show.
        val names = sp.mapNotNull { k -> specialties.firstOrNull { it.first == k }?.second }
        Text("Специальности: ${names.joinToString(", ")}")
    }
    if (person.text("role") == "administrator") {
        // Any shift value other than "second" shows the first shift.
        Text(if (person.text("shift") == "second") "Вторая смена · $secondShift" else "Первая смена · $firstShift")
    }
    // Commission is hidden for every role on tire branches.
    if (!tireBranch && person.text("role") in listOf("washer", "detailer", "tire_worker", "oil_worker")) Text("${person.text("commission")}%")
    if (person.text("editable") == "true") {
        TextButton({ editor.value = person }) { Text("Редактировать") }
        if (data.text("can_fire") == "true") TextButton({ confirm.value = "staff_fire" to person }) { Text("Уволить") }
        if (data.text("can_delete") == "true") TextButton({ confirm.value = "staff_delete" to person }) { Text("Удалить без следа") }
    }
}
