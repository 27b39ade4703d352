package kz.torrovel.crm.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Button showing a date; tapping opens the system date picker and reports the picked ISO date.
@Composable
fun CalendarDateButton(label: String, value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // DatePickerDialog counts months from zero while LocalDate counts from one, so the month is
    // shifted both ways: LocalDate month 3 goes in as 2 and comes back as 3. A value that does not
    // parse opens the picker on today.
    OutlinedButton(onClick={ val date = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now()); DatePickerDialog(context, { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).toString()) }, date.year, date.monthValue - 1, date.dayOfMonth).show() }, modifier=Modifier.fillMaxWidth().padding(vertical=4.dp)) {
        Column(Modifier.weight(1f)) { Text(label, style=MaterialTheme.typography.labelSmall); Text(value) }; Text("📅")
    }
}
