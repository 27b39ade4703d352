/*
 * Two full-width buttons start a new catalog entry: each clears editState to null and sets
 * kindState, "model" from the filled button and "make" from the outlined one.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject

@Composable
internal fun LazyItemScope.NativeVehicleCatalogItemContent(
    editState: MutableState<JsonObject?>,
    kindState: MutableState<String>
) {
    // Clearing editState first means the chosen kind starts from no existing object.
    Button({ editState.value = null; kindState.value = "model" }, Modifier.fillMaxWidth(), content = { Text("Добавить модель") })
    OutlinedButton({ editState.value = null; kindState.value = "make" }, Modifier.fillMaxWidth(), content = { Text("Добавить марку") })
}
