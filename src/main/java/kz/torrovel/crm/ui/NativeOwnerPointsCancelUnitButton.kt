/*
 * Renders a cancel button for the unit editor; clicking it drops the edit by setting editUnitState
 * to null.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
internal fun NativeOwnerPointsCancelUnitButton(editUnitState: MutableState<JsonObject?>, busyState: MutableState<Boolean>) {
    TextButton(
        enabled = !busyState.value,
        onClick = { editUnitState.value = null }
    ) {
        Text("Отмена")
    }
}
