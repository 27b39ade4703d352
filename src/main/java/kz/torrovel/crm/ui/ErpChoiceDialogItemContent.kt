/*
 * Fills a lazy list with choice options. Each option is a full-width button whose content shows a
 * check mark when the option's id equals selectedId, then the caller-supplied label text.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// One full-width button per choice; tapping it hands the choice to onSelect.
internal fun LazyListScope.erpChoiceDialogItems(
    items: List<JsonObject>,
    selectedId: String,
    label: (JsonObject) -> String,
    onSelect: (JsonObject) -> Unit,
) {
    // Rows are keyed by erpChoiceDialogItemKey, and lazy lists require unique keys, so keys must
    // differ within one list. Stable keys keep each row matched to its item when the list changes.
    items(items, key = ::erpChoiceDialogItemKey) { item ->
        TextButton(onClick = { onSelect(item) }, modifier = Modifier.fillMaxWidth()) {
            ErpChoiceDialogOption(item, selectedId, label)
        }
    }
}

@Composable
internal fun ErpChoiceDialogOption(item: JsonObject, selectedId: String, label: (JsonObject) -> String) {
    val id = text(item, "id")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The icon is drawn only for the selected row. Unselected rows reserve no space for it, so
        // their labels start further left.
        if (selectedId == id) Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(label(item))
    }
}
