/*
 * Renders a stateless Compose form for a new detailing order from a JSON payload and a
 * caller-owned DetailingDraft. Every edit builds a copied draft and passes it to change, so a
 * field only updates once the caller stores that draft and recomposes. The lookup lists are read
 * from data through rows and text, and selections are kept in the draft as id strings. On submit
 * the draft is flattened into a string map, with id lists joined by commas.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject
import java.math.BigDecimal
import kotlin.text.take
import kotlin.text.toBigDecimalOrNull

// Form for a new detailing order; the total is the sum of the selected services' prices.
@Composable
internal fun DetailingNewOrder(data: JsonObject, draft: DetailingDraft, change: (DetailingDraft) -> Unit, onSubmit: (Map<String, String>) -> Unit) {
  val services = kz.torrovel.crm.ui.rows(data, "services")
  val workers = kz.torrovel.crm.ui.rows(data, "workers")
  val makes = kz.torrovel.crm.ui.rows(data, "makes")
  val models = kz.torrovel.crm.ui.rows(data, "models")
  Field("Имя клиента", draft.customerName, { change.invoke(draft.copy(customerName = it)) })
  PhoneField("Телефон", draft.phone, { change.invoke(draft.copy(phone = it)) })
  // The plate is uppercased on every keystroke, so the draft never holds lowercase letters.
  Field("Госномер", draft.plate, { val upper = it.uppercase(); change.invoke(draft.copy(plate = upper)) })
  val selectedMake = makes.firstOrNull { kz.torrovel.crm.ui.text(it, "id") == draft.makeId }
  // Picking a make clears modelId, so a model from the previous make cannot stay selected.
  Picker("Марка", selectedMake?.let { kz.torrovel.crm.ui.text(it, "name") } ?: "Выберите", makes.map { kz.torrovel.crm.ui.text(it, "id") to kz.torrovel.crm.ui.text(it, "name") }, { change.invoke(draft.copy(makeId = it, modelId = "")) })
  // The current model is looked up among all models, while the picker below offers only those
  // whose make_id equals draft.makeId.
  val selectedModel = models.firstOrNull { kz.torrovel.crm.ui.text(it, "id") == draft.modelId }
  val compatibleModels = models.filter { kz.torrovel.crm.ui.text(it, "make_id") == draft.makeId }
  Picker("Модель", selectedModel?.let { kz.torrovel.crm.ui.text(it, "name") } ?: "Выберите", compatibleModels.map { kz.torrovel.crm.ui.text(it, "id") to kz.torrovel.crm.ui.text(it, "name") }, { change.invoke(draft.copy(modelId = it)) })
  Panel {
    Heading("Услуги")
    for (service in services) {
      val id = kz.torrovel.crm.ui.text(service, "id")
      // Adding goes through distinct, so checking an already-listed service does not add its id
      // twice.
      kz.torrovel.crm.ui.SettingsCheck("${kz.torrovel.crm.ui.text(service, "name")} · ${kz.torrovel.crm.ui.text(service, "price")} ₸", draft.serviceIds.contains(id), { checked -> change.invoke(draft.copy(serviceIds = if (checked) (draft.serviceIds + id).distinct() else (draft.serviceIds - id))) })
    }
    if (services.isEmpty()) Note("Сначала добавьте услуги и технологические карты во вкладке «Услуги».")
  }
  Panel {
    Heading("Исполнители")
    for (worker in workers) {
      val id = kz.torrovel.crm.ui.text(worker, "id")
      kz.torrovel.crm.ui.SettingsCheck(kz.torrovel.crm.ui.text(worker, "full_name"), draft.workerIds.contains(id), { checked -> change.invoke(draft.copy(workerIds = if (checked) (draft.workerIds + id).distinct() else (draft.workerIds - id))) })
    }
    if (workers.isEmpty()) Note("Добавьте сотрудников специальности «Детейлер» для этой точки.")
  }
  // Notes are cut to 1000 characters, so pasted text beyond that is dropped.
  Field("Комментарий", draft.notes, { change.invoke(draft.copy(notes = it.take(1000))) })
  var total = BigDecimal.valueOf(0L)
  // Prices are summed as BigDecimal, and a price that does not parse counts as zero; selecting
  // "5000" and "2500.50" gives 7500.50.
  for (service in services) if (draft.serviceIds.contains(kz.torrovel.crm.ui.text(service, "id"))) total = total.plus(kz.torrovel.crm.ui.text(service, "price").toBigDecimalOrNull() ?: BigDecimal.ZERO)
  Text("Итого для клиента: $total ₸", fontWeight = FontWeight.Bold)
  // The phone is sent untrimmed, while name, plate and notes are trimmed; worker ids ["3","7"]
  // become "3,7".
  androidx.compose.material3.Button(onClick = { onSubmit(mapOf("customer_name" to draft.customerName.trim(), "customer_phone" to draft.phone, "vehicle_plate" to draft.plate.trim().uppercase(), "vehicle_make_id" to draft.makeId, "vehicle_model_id" to draft.modelId, "worker_ids" to draft.workerIds.joinToString(","), "service_ids" to draft.serviceIds.joinToString(","), "notes" to draft.notes.trim())) }, modifier = Modifier.fillMaxWidth(), enabled = draft.customerName.isNotBlank() && draft.plate.isNotBlank() && draft.modelId.isNotBlank() && draft.serviceIds.isNotEmpty() && draft.workerIds.isNotEmpty()) { Text("Создать заказ") }
}
