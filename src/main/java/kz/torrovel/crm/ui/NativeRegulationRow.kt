/*
 * Draws one regulation row: its name, its category title and an editable duration. Edits go into
 * the shared values map, keyed by the row id.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

@Composable
internal fun ColumnScope.NativeRegulationRow(row: JsonObject, values: SnapshotStateMap<String,
        String>, result: MutableState<JsonObject?>) {
    Text(text(row, "name"), fontWeight = FontWeight.Bold)
    // The categories object is read from the most recent loaded result, so titles stay blank-free
    // only after a load has filled it.
    val asJsonObject = result.value?.getAsJsonObject("categories")
    // Category title from the loaded directory, or the raw category key when it is missing
    val category = asJsonObject?.get(text(row, "category"))?.asString ?: text(row, "category")
    Text(category)
    // A pending edit wins over the stored value: if values["7"] is "45", the field shows 45 even
    // when duration_minutes is 30.
    val duration = values[text(row, "id")] ?: text(row, "duration_minutes")
    // Typing writes into the shared map, so edits survive recomposition and are there for the
    // save.
    Field("Время услуги в минутах", duration, { values[text(row, "id")] = it })
}
