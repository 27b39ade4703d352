package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

// An open panel is closed first; only otherwise the action runs.
private fun onHeaderAction(
    action: () -> Unit,
    showFilters: MutableState<Boolean>
) {
    if (showFilters.value) {
        showFilters.value = false
    } else {
        action()
    }
}

private fun LazyListScope.tireStorageItems(
    tireSets: List<JsonObject>,
    header: @Composable LazyItemScope.() -> Unit,
    tireSetRow: @Composable LazyItemScope.(JsonObject) -> Unit,
    empty: @Composable LazyItemScope.() -> Unit
) {
    item(key = "header") { header() }
    // Keys are prefixed so no set id can collide with the "header" or "empty" keys. Lazy lists
    // reject duplicate keys, so two sets with the same id would fail at layout.
    items(tireSets, key = { "tire-set:${it.text("id")}" }) { tireSetRow(it) }
    if (tireSets.isEmpty()) {
        // The placeholder is added after the header only when there are no sets, so the header
        // always stays first.
        item(key = "empty") { empty() }
    }
}

/**
 * The body is capped at 620dp and scrolls, so long logs stay inside the dialog.
 */
@Composable
private fun TireStorageCard(item: JsonObject, statusLabel: String, onClose: () -> Unit, onContract: () -> Unit) {
    // Tapping outside and the single button both call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClose) { Text("Закрыть") }
        },
        title = { Text("Хранение шин") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(item.text("plate_number"), fontWeight = FontWeight.Black, fontSize = 22.sp)
                Text(statusLabel)
                Text("${item.text("make_text")} ${item.text("model_text")} · ${item.text("full_name")}")
                Text("${item.text("brand")} ${item.text("model")} · ${item.text("size_text")} · ${item.text("quantity")} шт.")
                HorizontalDivider()
                Text("Ячейка: ${item.text("storage_location")}", fontWeight = FontWeight.Bold)
                Text("Срок хранения: ${item.text("received_at")} → ${item.text("storage_until")}")
                Text("Стоимость: ${item.text("storage_price")} ₸")
                Text("Фото: ${item.text("photo_count")}")
                HorizontalDivider()
                Text("Журнал операций", fontWeight = FontWeight.Bold)
                Text("Принял: ${item.text("received_by").ifBlank { "не зафиксировано" }}")
                Text("Дата приёмки: ${item.text("received_at")}")
                // The preparation and issue blocks appear only once their timestamps are set. A
                // blank actor then shows a placeholder rather than an empty name.
                if (item.text("prepared_at").isNotBlank()) {
                    Text("Подготовил: ${item.text("prepared_by").ifBlank { "не зафиксировано" }}")
                    Text("Подготовлено: ${item.text("prepared_at")}")
                }
                if (item.text("issued_at").isNotBlank()) {
                    Text("Выдал: ${item.text("issued_by").ifBlank { "не зафиксировано" }}", fontWeight = FontWeight.Bold)
                    // The issue event time is preferred; the card falls back to issued_at when it
                    // is blank.
                    Text("Выдано: ${item.text("issued_event_at").ifBlank { item.text("issued_at") }}")
                }
                // The photo and contract button is shown only when a contract id exists.
                if (item.text("contract_id").isNotBlank()) {
                    OutlinedButton(onClick = onContract, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Открыть фото приёмки / договор ${item.text("contract_id")}")
                    }
                }
            }
        }
    )
}
