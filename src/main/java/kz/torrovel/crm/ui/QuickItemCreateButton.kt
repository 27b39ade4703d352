/*
 * Draws the submit button for the quick item-create form. On click, it passes the trimmed form
 * fields, the purchase quantity and the unit cost to onSave. The button stays disabled while busy,
 * and until every input passes the checks below.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun QuickItemCreateButton(
    onSave: (Map<String, String>, String, String) -> Unit,
    busy: Boolean,
    name: MutableState<String>,
    sku: MutableState<String>,
    type: MutableState<String>,
    unitId: MutableState<String>,
    minimum: MutableState<String>,
    batches: MutableState<Boolean>,
    quantity: MutableState<String>,
    unitCost: MutableState<String>,
) {
    val nameValue = name.value
    val unitValue = unitId.value
    // Commas are turned into dots so "2,5" parses as 2.5. An unparsable quantity becomes 0.0 and
    // fails the greater-than-zero check.
    val quantityNumber = quantity.value.replace(',', '.').toDoubleOrNull() ?: 0.0
    // An unparsable cost or minimum becomes -1.0 and fails its non-negative check, while 0 is
    // accepted.
    val costNumber = unitCost.value.replace(',', '.').toDoubleOrNull() ?: -1.0
    val minimumNumber = minimum.value.replace(',', '.').toDoubleOrNull() ?: -1.0
    TextButton(
        enabled = !busy &&
            nameValue.trim().length >= 2 &&
            unitValue.isNotBlank() &&
            quantityNumber > 0.0 &&
            costNumber >= 0.0 &&
            minimumNumber >= 0.0,
        onClick = {
            onSave(
                mapOf(
                    "name" to name.value.trim(),
                    "sku" to sku.value.trim(),
                    "item_type" to type.value,
                    "unit_id" to unitId.value,
                    "min_stock" to minimum.value.replace(',', '.'),
                    "track_batches" to if (batches.value) "1" else "0",
                ),
                quantity.value.replace(',', '.'),
                unitCost.value.replace(',', '.'),
            )
        },
    ) { QuickItemCreateButtonLabel(busy) }
}
