/*
 * Shows one tire point's working hours, booking step and online-booking switch as editable local
 * state. It sends them to save as a string map only when the hours are valid and no save is
 * running.
 */
package kz.torrovel.crm.ui

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject
import java.time.LocalTime

@Composable
fun NativeTirePointSchedule(point: JsonObject, busy: Boolean, save: (Map<String, String>) -> Unit) {
    // Every field the form reads is part of this key, so remember discards local edits and reloads
    // from point when any of them changes.
    val key = "${text(point, "id")}:${text(point, "open_time")}:${text(point, "close_time")}:${text(point, "round_the_clock")}:${text(point, "slot_minutes")}:${text(point, "online_enabled")}"
    var round by remember(key) { mutableStateOf(text(point, "round_the_clock") == "1") }
    var open by remember(key) { mutableStateOf(text(point, "open_time").take(5)) }
    var close by remember(key) { mutableStateOf(text(point, "close_time").take(5)) }
    // A blank step falls back to 60 minutes.
    var slot by remember(key) { mutableStateOf(text(point, "slot_minutes").ifBlank { "60" }) }
    var online by remember(key) { mutableStateOf(text(point, "online_enabled") == "1") }
    Panel {
        Text(text(point, "name"), fontWeight = FontWeight.Bold)
        Text(text(point, "address"))
        // Turning round-the-clock off refills the hours with 08:00 and 23:00.
        SettingsCheck("Круглосуточно", round, { round = it; if (!it) { open = "08:00"; close = "23:00" } })
        if (!round) {
            Field("Начало работы, ЧЧ:ММ", open, { open = it.take(5) })
            Field("Закрытие, ЧЧ:ММ", close, { close = it.take(5) })
        }
        Picker("Шаг записи", "$slot минут", listOf("30" to "30 минут", "60" to "60 минут")) { slot = it }
        SettingsCheck("Принимать онлайн-записи", online, { online = it })
        Note("Запись должна закончиться до закрытия. Уже созданные записи сохраняются.")
        // Open must be strictly before close. Text that LocalTime cannot parse, such as 8:00,
        // counts as invalid and disables saving.
        val timesValid = round || runCatching { LocalTime.parse(open) < LocalTime.parse(close) }.getOrDefault(false)
        // Open and close are sent even when round is 1.
        Button(onClick = { save(mapOf("action" to "settings", "open" to open, "close" to close, "round" to if (round) "1" else "0", "step" to slot, "online" to if (online) "1" else "0")) }, enabled = !busy && timesValid) { Text("Сохранить") }
    }
}
