package kz.torrovel.crm.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import java.util.UUID
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalSnapshot

private fun materialDraftOf(state: MutableState<MaterialDraft>): MaterialDraft = state.value
private fun receiptDraftOf(state: MutableState<ReceiptDraft>): ReceiptDraft = state.value
internal fun saveMaterial(save: (String, String, Map<String, String>) -> Unit, state: MutableState<MaterialDraft>) {
    val draft = materialDraftOf(state)
    // A material without an id is stored under a fresh key and sent with item_id "0".
    val key = "detailing:material:${draft.id.orEmpty().ifBlank { UUID.randomUUID().toString() }}"
    save(key, "Материал · ${draft.name}", mapOf("action" to "save_material", "item_id" to draft.id.orEmpty().ifBlank { "0" }, "name" to draft.name, "sku" to draft.sku, "unit_id" to draft.unitId, "min_stock" to draft.minimum))
    // The draft is cleared only after save returns, so a throwing save keeps the user's input.
    setMaterialDraft(state, MaterialDraft())
}
internal fun saveReceipt(save: (String, String, Map<String, String>) -> Unit, state: MutableState<ReceiptDraft>) {
    val draft = receiptDraftOf(state)
    // Each receipt gets a fresh random key, so two receipts with the same fields are stored as
    // separate entries.
    save("detailing:receipt:${UUID.randomUUID()}", "Приход материала", mapOf("action" to "receive_stock", "item_id" to draft.itemId, "quantity" to draft.quantity, "unit_cost" to draft.unitCost, "reference" to draft.reference, "note" to draft.note))
    setReceiptDraft(state, ReceiptDraft())
}
@Composable
internal fun DetailingSettings(data: JsonObject, busy: Boolean, run: (Map<String,String>) -> Unit) {
    val settings = data.getAsJsonObject("settings"); val warehouses = data.rows("warehouses")
    // Keyed on settings, so a newly loaded settings object discards unsaved local edits.
    val policy = remember(settings) { mutableStateOf(settings?.text("reservation_policy").orEmpty().ifBlank { "on_create" }) }
    // Blocking is on unless the server sends exactly "false", so a missing setting counts as on.
    val blockNegative = remember(settings) { mutableStateOf(settings?.text("block_negative_stock") != "false") }
    val selectedWarehouse = remember(settings) { mutableStateOf(settings?.text("warehouse_id").orEmpty()) }
    Heading("Настройки материалов")
    // If the stored warehouse_id is not in the list, the picker shows "Выберите", but the id is
    // kept and still saved.
    val selected = warehouses.firstOrNull { it.text("id") == selectedWarehouse.value }
    Picker("Склад", selected?.text("name") ?: "Выберите", warehouses.map { it.text("id") to it.text("name") }) { selectedWarehouse.value = it }
    // A stored policy other than "on_create" shows as unchecked and is sent back unchanged until
    // the box is toggled.
    SettingsCheck("Резервировать материалы при создании заказа", policy.value == "on_create") { policy.value = if (it) "on_create" else "none" }
    SettingsCheck("Запрещать запуск при нехватке материалов", blockNegative.value) { blockNegative.value = it }
    Note("Фактическое списание выполняется при переводе заказа в статус «В работе». Перед статусом «Готово» мастер может уточнить расход, и система скорректирует склад.")
    // block_negative_stock is sent as "1" only when checked and is left out when unchecked. The
    // button stays disabled while busy or until a warehouse id is set.
    Button(onClick = { run(buildMap { put("action", "save_settings"); put("reservation_policy", policy.value); put("warehouse_id", selectedWarehouse.value); if (blockNegative.value) put("block_negative_stock", "1") }) }, enabled = !busy && selectedWarehouse.value.isNotBlank()) { Text("Сохранить настройки") }
}
private fun setNativeCache(state: MutableState<NativeCache>, value: NativeCache) { state.value = value }
private fun setQueryText(state: MutableState<String>, value: String) { state.value = value }
private fun setDetailingObject(state: MutableState<JsonObject>, value: JsonObject) { state.value = value }
internal fun setDetailingDraft(state: MutableState<DetailingDraft>, value: DetailingDraft) { state.value = value }
fun setFilterText(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedId(state: MutableState<String>, value: String) { state.value = value }
private fun setJournalSnapshot(state: MutableState<NativeJournalSnapshot>, value: NativeJournalSnapshot) { state.value = value }
private fun setOrderFilter(state: MutableState<String>, value: String) { state.value = value }
private fun setOrderNote(state: MutableState<String>, value: String) { state.value = value }
private fun setServiceCardDraft(state: MutableState<ServiceCardDraft>, value: ServiceCardDraft) { state.value = value }
private fun setMaterialDraft(state: MutableState<MaterialDraft>, value: MaterialDraft) { state.value = value }
private fun setReceiptDraft(state: MutableState<ReceiptDraft>, value: ReceiptDraft) { state.value = value }
