/*
 * Renders one vehicle's details inside a column and offers actions by writing into MutableState
 * holders owned by the caller. Labels and detail lines read string fields of the vehicle
 * JsonObject. The service-book and rebind buttons depend on permission flags in the shared data
 * object. The photo buttons put a PrivateMedia request into media, built from the selected
 * customer id.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

@Composable
fun ColumnScope.VehiclePanel(
  vehicle: JsonObject,
  serviceVehicle: MutableState<String>,
  rebindVehicle: MutableState<JsonObject?>,
  media: MutableState<PrivateMedia?>,
  data: MutableState<JsonObject?>,
  selected: MutableState<String>
) {
  Text("${text(vehicle, "make_text")} ${text(vehicle, "model_text")}", fontWeight = FontWeight.Bold)
  // An empty plate string is shown as a placeholder label instead.
  val plate = text(vehicle, "plate_number").ifEmpty { "Без номера" }
  Text("$plate · ${text(vehicle, "vehicle_type")}")
  // Each pair maps a JSON field to its label, and empty values render as a dash, so every label
  // always appears.
  listOf(
    "vin" to "VIN",
    "manufacture_year" to "Год",
    "color" to "Цвет",
    "mileage_km" to "Пробег, км",
    "last_service_at" to "Последнее обслуживание",
  ).forEach { (k, l) -> Text("$l: ${text(vehicle, k).ifEmpty { "—" }}") }
  // The flags are compared with the string "true", so a null data object or any other value hides
  // the button. The lambda is re-remembered when serviceVehicle or vehicle changes.
  if (data.value?.let { d -> text(d, "can_service_book") } == "true") TextButton(onClick = remember(serviceVehicle, vehicle) { { serviceVehicle.value = text(vehicle, "id") } }, content = { Text("Сервисная книжка") })
  if (data.value?.let { d -> text(d, "can_rebind_vehicle") } == "true") TextButton(onClick = remember(rebindVehicle, vehicle) { { rebindVehicle.value = vehicle } }, content = { Text("Перепривязать") })
  // selected.value is read at click time, not at composition, so the request carries the currently
  // selected customer.
  if (text(vehicle, "has_photo") == "true") TextButton(onClick = remember(media, vehicle) { { media.value = PrivateMedia("customer-media", mapOf("kind" to "vehicle", "customer_id" to selected.value, "id" to text(vehicle, "id")), "Фото автомобиля") } }, content = { Text("Фото автомобиля") })
  // Adds one button per gallery row, numbered from 1, and each request carries that photo's id
  // rather than the vehicle id.
  rows(vehicle, "gallery").forEachIndexed { index, photo -> TextButton(onClick = remember(media, photo) { { media.value = PrivateMedia("customer-media", mapOf("kind" to "vehicle_gallery", "customer_id" to selected.value, "photo" to text(photo, "id")), "Фото автомобиля") } }) { Text("Фото ${index + 1}") } }
}
