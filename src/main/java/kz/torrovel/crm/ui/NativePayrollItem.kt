/*
 * Renders the top of the payroll list: a back button, a title, two date pickers for the period,
 * and optional progress and notice lines. The caller owns all four states, so picking a date here
 * writes straight into them.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.NativePayrollItem(
  onBack: () -> Unit,
  from: MutableState<String>,
  to: MutableState<String>,
  busy: MutableState<Boolean>,
  notice: MutableState<String>,
) {
        TextButton(onClick = onBack) { Text("Назад") }
        Heading("Расчёт зарплаты")
        CalendarDateButton("Период с", from.value, { from.value = it })
        CalendarDateButton("Период по", to.value, { to.value = it })
        // The progress bar shows only while busy is true, which SettleCoroutine sets for the
        // length of a settle request.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A blank or whitespace-only notice hides the note entirely.
        if (notice.value.isNotBlank()) Note(notice.value)
}
