package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject

private class NativeVehicleCatalogItemContent(
    private val editState: MutableState<JsonObject?>,
    private val kindState: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Both buttons clear editState so the form opens for a new entry instead of an edit; kindState
     * picks which form, "model" or "make".
     */
    @Composable override fun LazyItemScope.invoke() {
        Button({ editState.value = null; kindState.value = "model" }, Modifier.fillMaxWidth(), content = { Text("Добавить модель") })
        OutlinedButton({ editState.value = null; kindState.value = "make" }, Modifier.fillMaxWidth(), content = { Text("Добавить марку") })
    }
}
