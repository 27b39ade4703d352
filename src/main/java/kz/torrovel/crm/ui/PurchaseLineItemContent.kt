/*
 * Renders the editable card for one line of a purchase draft: a header with its position and an
 * optional remove button, an item choice button, and four text fields. The passed-in draft is only
 * read. Every edit replaces the shared lines list with a copy in which the entry whose key matches
 * this draft's key is changed. The item button records this line's key in pickerLine and then sets
 * picker to "item", so the item picker can tell which line to fill.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

/** Card content for one line of the purchase dialog: header, item choice and the editable fields. */
internal class PurchaseLineItemContent(
    private val item: JsonObject?,
    private val pickerLine: MutableState<String?>,
    private val line: PurchaseLineDraft,
    private val picker: MutableState<String?>,
    private val lines: MutableState<List<PurchaseLineDraft>>,
    private val index: Int
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // index is zero-based, so the first line is labelled "Позиция 1".
            Text("Позиция ${index + 1}", fontWeight = FontWeight.Bold)
            // The last remaining line cannot be removed.
            if (lines.value.size > 1) {
                // Removal matches by key, not by index, so it still hits the right entry if the
                // list was reordered; any entries sharing this key would all be dropped.
                val onRemove = {
                    lines.value = lines.value.filterNot { it.key == line.key }
                    Unit
                }
                TextButton(
                    onClick = onRemove,
                    content = { Text("Удалить") }
                )
            }
        }
        // The button shows "Выбрать" both when no item is chosen and when the chosen item's name
        // is blank.
        ErpChoiceButton(
            title = "Товар",
            value = item?.text("name")?.ifBlank { "Выбрать" } ?: "Выбрать",
            onClick = {
                pickerLine.value = line.key
                picker.value = "item"
                Unit
            }
        )
        // Numeric fields keep only digits and decimal separators.
        OutlinedTextField(
            value = line.quantity,
            onValueChange = { n ->
                lines.value = lines.value.map { l ->
                    if (l.key == line.key) {
                        // Only digits, dots and commas survive, so "1,5 кг" becomes "1,5";
                        // repeated separators such as "1.2.3" are not rejected here.
                        l.copy(quantity = n.filter { it.isDigit() || it == '.' || it == ',' })
                    } else {
                        // Every other line is returned as the same object, so only this line's
                        // draft changes.
                        l
                    }
                }
                Unit
            },
            label = PurchaseLineLabel(item),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = line.unitCost,
            onValueChange = { n ->
                lines.value = lines.value.map { l ->
                    if (l.key == line.key) {
                        // Same character filter as quantity: "12.50 тг" becomes "12.50".
                        l.copy(unitCost = n.filter { it.isDigit() || it == '.' || it == ',' })
                    } else {
                        l
                    }
                }
                Unit
            },
            label = { Text("Цена") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = line.batchNo,
            onValueChange = { n ->
                lines.value = lines.value.map { l ->
                    if (l.key == line.key) {
                        // Input longer than 100 characters is cut to its first 100.
                        l.copy(batchNo = n.take(100))
                    } else {
                        l
                    }
                }
                Unit
            },
            label = { Text("Партия") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = line.expiresAt,
            onValueChange = { n ->
                lines.value = lines.value.map { l ->
                    if (l.key == line.key) {
                        // The expiry text is cut to 10 characters, with no check of its format.
                        l.copy(expiresAt = n.take(10))
                    } else {
                        l
                    }
                }
                Unit
            },
            label = { Text("Срок годности") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
