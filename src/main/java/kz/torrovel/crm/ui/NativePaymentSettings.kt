/*
 * Shows the payment methods from a JSON settings object as a list, with a dialog to add, edit or
 * delete one entry. Tapping a row or the add button sets a selected index, which opens the dialog.
 * The dialog builds a map of string values and hands it to the caller's suspend save callback. It
 * closes only when that callback returns true, and the caller's busy flag blocks the actions while
 * a request runs.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.google.gson.JsonObject

import kotlinx.coroutines.launch

@Composable
fun NativePaymentSettings(
    data: JsonObject,
    busy: Boolean,
    error: String,
    save: suspend (Map<String, String>) -> Boolean
) {
    // Null means no dialog is open, -1 means a new method is being added, and any other value is a
    // position in payment_methods.
    var selected by remember { mutableStateOf<Int?>(null) }
    // Switches the open dialog from the edit form to a delete confirmation.
    var deleting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Heading("Методы оплаты")
    rows(data, "payment_methods").forEachIndexed { i, row ->
        val usageStatus = when (text(row, "active")) {
            "1" -> "Используется при оплате"
            else -> "Выключен"
        }
        MenuButton(text(row, "name"), usageStatus) { selected = i }
    }
    Button(onClick = { selected = -1 }, enabled = !busy) { Text("+ Добавить метод") }

    BackHandler(enabled = selected != null) {
        selected = null
        deleting = false
    }
    selected?.let { index ->
        val row = rows(data, "payment_methods").getOrNull(index)
        // Keyed on index so the fields reload when another row is chosen; for -1 there is no row,
        // so the name starts empty.
        var name by remember(index) { mutableStateOf(row?.let { text(it, "name") }.orEmpty()) }
        // A new method starts active, as does any row whose active value is anything other than
        // "0".
        var active by remember(index) { mutableStateOf(row?.let { text(it, "active") } != "0") }
        AlertDialog(
            onDismissRequest = { if (!busy) { selected = null; deleting = false } },
            title = { Text(if (deleting) "Удалить метод оплаты?" else "Метод оплаты") },
            text = {
                Column {
                    if (deleting) Text(name) else {
                        Field("Название", name, { name = it })
                        SettingsCheck("Использовать при оплате", active) { active = it }
                        Text("Выключите, чтобы временно скрыть метод без удаления")
                    }
                    if (error.isNotBlank()) Note(error)
                    if (index >= 0 && !deleting) TextButton(
                        onClick = { deleting = true },
                        enabled = !busy
                    ) { Text("Удалить") }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Index -1 is sent as "-1" for a new method, and the revision is read
                            // from data.
                            val values = linkedMapOf("action" to if (deleting) "payment_delete" else "payment_save", "payment_index" to index.toString(), "payment_revision" to text(data, "payment_revision"))
                            if (!deleting) {
                                values["payment_name"] = name
                                // The key is left out when unchecked rather than sent as "0".
                                if (active) values["payment_active"] = "1"
                            }
                            // On false the dialog stays open so the error note can appear.
                            if (save(values)) {
                                selected = null
                                deleting = false
                            }
                        }
                    },
                    enabled = !busy && (deleting || name.isNotBlank())
                ) { Text(if (deleting) "Удалить" else "Сохранить") }
            },
            dismissButton = {
                TextButton(
                    onClick = { if (deleting) deleting = false else { selected = null } },
                    enabled = !busy
                ) { Text("Отмена") }
            }
        )
    }
}
