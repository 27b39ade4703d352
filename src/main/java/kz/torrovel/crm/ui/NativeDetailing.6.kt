package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject
import java.math.BigDecimal

// Service card form with material norms, followed by the list of existing services.
@Composable
internal fun DetailingServices(
    dashboard: JsonObject,
    saving: Boolean,
    onSave: (String, Map<String, String>) -> Unit
) {
    val services = rows(dashboard, "services")
    val materials = rows(dashboard, "materials")
    val draftState = remember { mutableStateOf(ServiceCardDraft()) }
    var draft by draftState
    Heading(if (draft.id.isBlank()) "Новая услуга и техкарта" else "Изменить услугу")
    Field("Название услуги", draft.name) { draft = draft.copy(name = it) }
    Field("Цена для клиента, ₸", draft.price) {
        draft = draft.copy(price = it.filter { c -> c.isDigit() || c == '.' })
    }
    Picker(
        "Оплата мастеру",
        if (draft.compensationType == "percent") "Процент от услуги" else "Фиксированная сумма",
        listOf("fixed" to "Фиксированная сумма", "percent" to "Процент от услуги")
    ) { draft = draft.copy(compensationType = it) }
    Field(
        if (draft.compensationType == "percent") "Процент мастеру" else "Сумма мастеру, ₸",
        draft.compensationValue
    ) { draft = draft.copy(compensationValue = it.filter { c -> c.isDigit() || c == '.' }) }
    Panel {
        Heading("Материалы по норме")
        if (materials.isEmpty()) Note("Сначала добавьте материалы на вкладке «Склад».")
        // Fields are keyed by the material's id, so quantities loaded from a service's item_id
        // line up with the matching warehouse material.
        materials.forEach { material ->
            Field(
                "${text(material, "name")} · ${text(material, "unit_name")}",
                draft.materialQuantities[text(material, "id")].orEmpty()
            ) { quantity ->
                draft = draft.copy(
                    materialQuantities = draft.materialQuantities + (text(material, "id") to quantity.filter { c -> c.isDigit() || c == '.' })
                )
            }
        }
    }
    val price = draft.price.toBigDecimalOrNull()
    val compensation = draft.compensationValue.toBigDecimalOrNull()
    /**
     * The save button stays disabled unless the name is filled, the price and the master's payment
     * both parse as non-negative numbers, and a percent payment is at most 100. Input like "1.2.3"
     * passes the digit filter but fails to parse, which also disables saving.
     */
    val formValid = draft.name.isNotBlank() && price != null && price >= BigDecimal.ZERO &&
        (compensation != null && compensation >= BigDecimal.ZERO) &&
        (draft.compensationType != "percent" || compensation <= BigDecimal(100))
    /**
     * Saving is blocked while a save is in progress, so the same draft cannot be sent twice.
     */
    Button(onClick = { saveServiceCard(onSave, draftState) }, modifier = Modifier.fillMaxWidth(), enabled = !saving && formValid) {
        Text("Сохранить услугу")
    }
    if (draft.id.isNotBlank()) TextButton(onClick = { draft = ServiceCardDraft() }, enabled = !saving) { Text("Отменить редактирование") }
    Heading("Действующие услуги")
    services.forEach { service ->
        Panel {
            Text(text(service, "name"), fontWeight = FontWeight.Bold)
            Text("${text(service, "price")} ₸")
            Text("Мастеру: ${text(service, "compensation_value")}${if (text(service, "compensation_type") == "percent") "%" else " ₸"}")
            val materialsTitle = rows(service, "materials")
                .joinToString { "${text(it, "item_name")} ${text(it, "planned_qty")} ${text(it, "unit_name")}" }
            if (materialsTitle.isNotBlank()) Text(materialsTitle)
            TextButton(
                onClick = {
                    draft = ServiceCardDraft(
                        text(service, "id"),
                        text(service, "name"),
                        text(service, "price"),
                        text(service, "compensation_type").ifBlank { "fixed" },
                        text(service, "compensation_value"),
                        rows(service, "materials").associate { text(it, "item_id") to text(it, "planned_qty") }
                    )
                }
            ) { Text("Редактировать") }
        }
    }
}
