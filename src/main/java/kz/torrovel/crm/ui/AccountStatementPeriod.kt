/*
 * Lets the user choose a statement date range and apply it. Two calendar buttons edit the from and
 * to strings, and shortcut buttons fill in today or the current month. "Показать" copies the pair
 * into period, then resets paging state (page 1, null data, empty rows) and increments reload. The
 * shortcuts and apply button are disabled while loading is true.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate

@Composable internal fun LazyItemScope.AccountStatementPeriod(
 from:MutableState<String>,to:MutableState<String>,period:MutableState<Pair<String,String>>,page:MutableIntState,
 data:MutableState<JsonObject?>,rows:MutableState<List<JsonObject>>,reload:MutableIntState,loading:MutableState<Boolean>
){
 CalendarDateButton("С",from.value){from.value=it}; CalendarDateButton("По",to.value){to.value=it}
 Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
  // From is assigned first, so to copies the new today string and the range covers a single day.
  TextButton(onClick={from.value=LocalDate.now().toString();to.value=from.value},enabled=!loading.value){Text("Сегодня")}
  TextButton(onClick={from.value=LocalDate.now().withDayOfMonth(1).toString();to.value=LocalDate.now().toString()},enabled=!loading.value){Text("Этот месяц")}
 }
 // Apply the chosen period and restart loading from the first page
 Button(onClick={period.value=from.value to to.value;page.intValue=1;data.value=null;rows.value=emptyList();reload.intValue++},modifier=Modifier.fillMaxWidth(),enabled=!loading.value&&from.value<=to.value,content={Text("Показать")})
 // Dates are compared as strings, which follows calendar order only for ISO text of the kind
 // LocalDate.toString writes; the same check also disables the apply button above.
 if(from.value>to.value)Text("Дата окончания должна быть не раньше даты начала.",color=MaterialTheme.colorScheme.error)
}
