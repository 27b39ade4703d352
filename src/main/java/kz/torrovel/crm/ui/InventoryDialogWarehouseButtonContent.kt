/*
 * Builds one warehouse button's label: a check mark when warehouseId equals this warehouse's id,
 * then its name and its current quantity from inventoryDialogCurrent, formatted by erpNumber.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class InventoryDialogWarehouseButtonContent(
    private val warehouse: JsonObject,
    private val warehouseId: MutableState<String>,
    private val locations: List<JsonObject>,
    private val draft: InventoryDraft,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Gives "✓ name · quantity" for the selected warehouse and "name · quantity" otherwise;
        // reading warehouseId.value recomposes the label on selection change.
        Text(
            "${
                if (warehouseId.value == text(
                        warehouse,
                        "id"
                    )
                ) "✓ " else ""
            }${text(warehouse, "name")} · ${
                erpNumber(
                    inventoryDialogCurrent(
                        locations,
                        draft,
                        text(warehouse, "id")
                    )
                )
            }",
        )
    }
}
