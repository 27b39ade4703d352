/*
 * Renders one selectable tire service row in a Compose form and never holds state itself: every
 * edit passes a modified copy of the TireDraft to change. A checked service can offer a
 * per-service wheel count, then an employee picker and the employee's percentage and accrual. When
 * price is null, the row cannot be selected.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import kz.torrovel.crm.data.NativeTireAssignments
import kz.torrovel.crm.data.TirePrice

@Composable internal fun NativeTireFormItem(item: JsonObject, assignments: Map<String, String>, form: JsonObject, draft: TireDraft, change: (TireDraft) -> Unit, workers: List<JsonObject>, percent: BigDecimal, accrual: BigDecimal?, price: TirePrice?) {
    val id = text(item, "id"); val checked = id in draft.services
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Adding uses distinct so a repeated add keeps a single copy of id.
            Checkbox(checked, { if (price != null) change(draft.copy(services = if (it) (draft.services + id).distinct() else draft.services - id)) }, enabled = price != null)
            // Tapping the name toggles from the current checked value, giving the same result as
            // the checkbox.
            Column(Modifier.weight(1f).clickable(enabled = price != null) { change(draft.copy(services = if (checked) draft.services - id else (draft.services + id).distinct())) }) {
                Text(text(item, "name"), fontWeight = FontWeight.Bold); Text(price?.let { "${it.amount} ₸ · ${it.minutes} мин" } ?: "Нет тарифа для выбранного размера")
            }
        }
        if (checked) {
            // Choosing "0" removes the override so the service follows draft.wheels; with 4 wheels
            // the options are 0 through 4.
            if (NativeTireAssignments.individualQuantity(form, id)) Picker("Колёс для этой работы", draft.serviceQuantities[id]?.toString() ?: "Как в заявке (${draft.wheels})", listOf("0" to "Как в заявке (${draft.wheels})") + (1..draft.wheels).map { it.toString() to it.toString() }) { quantity -> change(draft.copy(serviceQuantities = if (quantity == "0") draft.serviceQuantities - id else draft.serviceQuantities + (id to quantity.toInt()))) }
            // The shown employee comes from assignments, not from draft.serviceEmployees, which is
            // what a pick updates.
            val employee = workers.firstOrNull { text(it, "id") == assignments[id] }; Picker("Исполнитель услуги", employee?.let { text(it, "full_name") } ?: "Выберите сотрудника", workers.map { text(it, "id") to text(it, "full_name") }) { employee -> change(draft.copy(serviceEmployees = draft.serviceEmployees + (id to employee))) }
            // Percent 10.50 shows as "10.5" and accrual 123.456 as "123.46"; a null accrual leaves
            // the amount empty.
            Text("Исполнителю ${percent.stripTrailingZeros().toPlainString()}%: ${accrual?.setScale(2, RoundingMode.HALF_UP)?.toPlainString().orEmpty()} ₸")
        }
    }
}
