/*
 * Renders the inventory dialog body: a button per warehouse, a quantity field and a reason field,
 * all writing to MutableState objects the caller owns and reads back. Tapping a warehouse stores
 * its id in warehouseId and recomputes actual with inventoryDialogCurrent from locations and
 * draft. InventoryDialogWarehouseButtonContent draws each button's label from the same inputs, so
 * label and prefilled quantity agree.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

internal class InventoryDialogContent(
    private val warehouses: List<JsonObject>,
    private val actual: MutableState<String>,
    private val reason: MutableState<String>,
    private val warehouseId: MutableState<String>,
    private val locations: List<JsonObject>,
    private val draft: InventoryDraft,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Выберите склад",
                color = erpMuted,
            )
            // In the click handler the id is stored first because inventoryDialogCurrent is then
            // given warehouseId.value, which must already hold the new id.
            for (warehouse in warehouses) {
                // Selecting a warehouse prefills the actual quantity with its current stock
                val selectWarehouse = {
                    warehouseId.value = text(warehouse, "id")
                    actual.value = erpNumber(
                        inventoryDialogCurrent(
                            locations,
                            draft,
                            warehouseId.value,
                        )
                    )
                }
                TextButton(
                    onClick = selectWarehouse,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The button's RowScope is passed on as this, since the content class takes it
                    // as the argument of invoke.
                    InventoryDialogWarehouseButtonContent(
                        warehouse,
                        warehouseId,
                        locations,
                        draft
                    )(this)
                }
            }
            // Filtering keeps the order of the kept characters, so typing 12a,5 leaves 12,5 in
            // actual.
            OutlinedTextField(
                value = actual.value,
                onValueChange = {
                    // Only digits and decimal separators are accepted
                    actual.value = it.filter { it.isDigit() || it == '.' || it == ',' }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Фактическое количество") },
                singleLine = true,
            )
            // Reason text past 500 characters is cut off.
            OutlinedTextField(
                value = reason.value,
                onValueChange = { reason.value = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Причина") },
                minLines = 2,
            )
        }
    }
}
