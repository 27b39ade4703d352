package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.util.UUID

// Sends the service card; only materials with a positive quantity go out, as indexed id/qty pairs.
internal fun saveServiceCard(onSave: (String, Map<String, String>) -> Unit, draftState: MutableState<ServiceCardDraft>) {
    var draft by draftState
    // A quantity that does not parse counts as zero, so blank or malformed entries are dropped
    // along with zero ones.
    val materials = draft.materialQuantities.filter { (_, qty) ->
        (qty.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO
    }
    // A new card has a blank id, so its key gets a fresh random UUID while service_id is sent as
    // "0".
    onSave("detailing:service:" + draft.id.ifBlank { UUID.randomUUID().toString() }, buildMap {
        put("action", "save_service_card")
        put("service_id", draft.id.ifBlank { "0" })
        put("name", draft.name)
        put("price", draft.price)
        put("compensation_type", draft.compensationType)
        put("compensation_value", draft.compensationValue)
        // Indices count only the kept materials, so the pairs stay numbered 0, 1, 2… with no gaps
        // where entries were skipped.
        materials.entries.forEachIndexed { index, (itemId, qty) ->
            put("material_id[$index]", itemId)
            put("material_qty[$index]", qty)
        }
    })
    // The form resets right after the handoff; onSave returns nothing, so the reset does not
    // depend on the outcome.
    draft = ServiceCardDraft()
}

@Composable
internal fun DetailingStock(data: JsonObject, busy: Boolean, onAction: (String, String, Map<String, String>) -> Unit) {
    val stock = data.rows("stock")
    val materials = data.rows("materials")
    val units = data.rows("units")
    val receipts = data.rows("receipts")
    val materialState = remember { mutableStateOf(MaterialDraft()) }
    var material by materialState
    val receiptState = remember { mutableStateOf(ReceiptDraft()) }
    var receipt by receiptState

    Heading("Материалы")
    Field("Название материала", material.name, { material = material.copy(name = it) })
    Field("Артикул", material.sku, { material = material.copy(sku = it) })
    Picker("Единица измерения", units.firstOrNull { it.text("id") == material.unitId }?.text("name") ?: "Выберите",
        units.map { it.text("id") to it.text("name") }, { material = material.copy(unitId = it) })
    // Numeric inputs keep only digits and the decimal point
    Field("Минимальный остаток", material.minimum,
        { material = material.copy(minimum = it.filter { ch -> ch.isDigit() || ch == '.' }) })
    Button({ saveMaterial(onAction, materialState) }, Modifier.fillMaxWidth(),
        enabled = !busy && material.name.isNotBlank() && material.unitId.isNotBlank()) { Text("Записать материал") }

    Heading("Приход на склад")
    Picker("Материал", materials.firstOrNull { it.text("id") == receipt.itemId }?.text("name") ?: "Выберите",
        materials.map { it.text("id") to it.text("name") }, { receipt = receipt.copy(itemId = it) })
    Field("Количество", receipt.quantity,
        { receipt = receipt.copy(quantity = it.filter { ch -> ch.isDigit() || ch == '.' }) })
    Field("Закупочная цена за единицу, ₸", receipt.unitCost,
        { receipt = receipt.copy(unitCost = it.filter { ch -> ch.isDigit() || ch == '.' }) })
    Field("Накладная / поставщик", receipt.reference, { receipt = receipt.copy(reference = it) })
    Field("Комментарий", receipt.note, { receipt = receipt.copy(note = it) })
    // The digit filter still allows input like "1.2.", which does not parse and so keeps the
    // button disabled.
    Button({ saveReceipt(onAction, receiptState) }, Modifier.fillMaxWidth(),
        enabled = !busy && receipt.itemId.isNotBlank() &&
            (receipt.quantity.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO) { Text("Провести приход") }

    Heading("Остатки")
    if (stock.isEmpty()) {
        Note("На выбранном складе пока нет материалов.")
    }
    for (row in stock) {
        val available = row.text("available_qty").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val minimum = row.text("min_stock").toBigDecimalOrNull() ?: BigDecimal.ZERO
        Panel {
            Row(Modifier.fillMaxWidth()) {
                Text(row.text("name"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Loads the stock row into the material form for editing
                TextButton({
                    // Carrying item_id into the draft lets a later save target this existing
                    // material.
                    material = MaterialDraft(row.text("item_id"), row.text("name"), row.text("sku"),
                        row.text("unit_id"), row.text("min_stock"))
                }) { Text("В форму") }
            }
            Text("Доступно: $available ${row.text("unit_name")}")
            Text("В резерве: ${row.text("reserved_qty")} ${row.text("unit_name")}")
            // Unparseable values fall back to zero, so an item with 0 available and minimum 0 is
            // still flagged as critical.
            if (available <= minimum) {
                Text("Критический остаток · минимум $minimum", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    if (receipts.isNotEmpty()) {
        Heading("Последние поступления")
        // Only the first 10 rows are shown, in the order the data lists them.
        receipts.take(10).forEach {
            Text("${it.text("document_date")} · ${it.text("item_name")} · ${it.text("quantity_delta")} " +
                "${it.text("unit_name")} · ${it.text("unit_cost")} ₸")
        }
    }
}
