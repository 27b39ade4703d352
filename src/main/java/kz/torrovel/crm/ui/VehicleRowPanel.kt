/*
 * Draws one model row inside a column: bold make and model names, a type line and an edit button.
 * Pressing the button stores this whole row in editState and sets kindState to "model", so code
 * observing those states can tell which record and kind to edit.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.google.gson.JsonObject

class VehicleRowPanel(
    private val row: JsonObject,
    private val editState: MutableState<JsonObject?>,
    private val kindState: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(text(row, "make_name") + " " + text(row, "name"), fontWeight = FontWeight.Bold)
        // Only the exact text "1" gives the confirmed label; any other value shows the
        // auto-classification label.
        Text(if (text(row, "vehicle_type_verified") == "1") "Тип подтверждён: ${
            text(
                row,
                "vehicle_type_name"
            )
        }" else "Автоклассификация: ${text(row, "vehicle_type_name")}")
        TextButton(
            onClick = {
                editState.value = row
                kindState.value = "model"
            }
        ) { Text("Изменить") }
    }

}
