/*
 * A private composable callable whose text button clears kindState to empty; it is disabled while
 * savingState is true.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class NativeVehicleClearButton(private val kindState: MutableState<String>, private val savingState: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable override fun invoke() = TextButton({ kindState.value = "" }, enabled = !savingState.value, content = { Text("Отмена") })
}
