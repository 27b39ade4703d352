/*
 * Builds three management screens in Compose: completed washes with an edit dialog, payroll for a
 * date period with a settlement dialog, and a read-only audit log. Each screen asks
 * MobileApi.nativeScreen for a JSON object by screen name and branch, lists its rows in a
 * LazyColumn and reloads when its LaunchedEffect keys change. State sits in MutableState holders
 * that the screens create and hand to the load functions and dialog buttons, so those can toggle
 * busy, set the notice and replace the data. A row opens its dialog by writing itself into the
 * edit or selected holder, and writing null closes it.
 */
package kz.torrovel.crm.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

/**
 * Groups digits and uses the decimal comma of the Russian locale, then appends the tenge sign; the
 * default number format keeps at most three fraction digits, so 1234.5 ends in ",5 ₸".
 */
internal fun managementMoney(value: Double): String = NumberFormat.getNumberInstance(Locale("ru")).format(value) + " ₸"

@Composable
fun NativeCompletedWashes(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These stay MutableState objects, not only delegates, because the load function and the save
    // button write to the holders directly; the delegates below are just for reading.
    val dataState = remember { mutableStateOf<JsonObject?>(null) }; val busyState = remember { mutableStateOf(false) }; val noticeState = remember { mutableStateOf("") }
    val data by dataState; val busy by busyState; val notice by noticeState
    val editState = remember { mutableStateOf<JsonObject?>(null) }; var edit by editState
    suspend fun load() = loadNativeCompletedWashes(api, bearer, branch, busyState, dataState, noticeState)
    LaunchedEffect(branch) { load() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(18.dp), verticalArrangement=Arrangement.spacedBy(9.dp)) {
        item { OutlinedButton(onClick=onBack){Text("Назад")}; if(busy) LinearProgressIndicator(Modifier.fillMaxWidth()); if(notice.isNotBlank()) Note(notice) }
        // Rows are keyed by id, so ids must be unique in the orders array, since Compose rejects
        // duplicate keys. Each card gets editState and puts its own order there to open the
        // dialog.
        items(data?.rows("orders") ?: emptyList(), key={text(it,"id")}) { order -> Panel(NativeCompletedWashesPanelContent(order, editState)) }
    }
    edit?.let { order ->
        val selectedState = remember(order){mutableStateOf(order.rows("services").map{text(it,"service_id")}.toSet())}; var selected by selectedState
        val workersState = remember(order){mutableStateOf(order.getAsJsonArray("employee_ids")?.map{it.asString}?.toSet()?:setOf())}; var workers by workersState
        // method must stay one of the option keys listed below, because the picker finds its label
        // with first, which throws when nothing matches; the start value kaspi is among them.
        val receiveExtraState = remember(order){mutableStateOf(false)}; var receiveExtra by receiveExtraState; val extraState = remember(order){mutableStateOf("")}; var extra by extraState; val methodState = remember(order){mutableStateOf("kaspi")}; var method by methodState
        val catalog = data?.rows("catalog") ?: emptyList(); val staff = data?.rows("workers") ?: emptyList(); val original = text(order,"total_amount").toDoubleOrNull()?:0.0
        // Only ticked services found in the catalog count, and a price that doesn't parse adds 0.
        val next = catalog.filter{text(it,"id") in selected}.sumOf{text(it,"price").toDoubleOrNull()?:0.0}
        // Example: original 5000, ticked services at 3000 and 4000 give next 7000 and delta 2000;
        // unticking all gives next 0 and delta -5000.
        val delta = next-original
        // The correction and any extra payment go in one save of the completed-washes screen.
        AlertDialog(onDismissRequest={if(!busy)edit=null}, confirmButton={NativeCompletedWashesSaveButton(scope, order, selectedState, workersState, receiveExtraState, extraState, methodState, api, bearer, branch, busyState, noticeState, editState, dataState)}, title={Text("Мойка №${text(order,"id")}")}, text={Column(Modifier.heightIn(max=520.dp).verticalScroll(rememberScrollState())) {
            // Ticking adds the id to the set and unticking removes it; the new set recomposes the
            // dialog, which recomputes next and delta.
            Text("Услуги", fontWeight=FontWeight.Bold); catalog.forEach { s -> SettingsCheck("${text(s,"name")} · ${managementMoney(text(s,"price").toDoubleOrNull()?:0.0)}", text(s,"id") in selected){checked-> selected = if(checked) selected+text(s,"id") else selected-text(s,"id") }}
            Text("Исполнители", modifier=Modifier.padding(top=10.dp), fontWeight=FontWeight.Bold); staff.forEach{w -> SettingsCheck(text(w,"full_name"), text(w,"id") in workers){checked-> workers=if(checked) workers+text(w,"id") else workers-text(w,"id")}}
            Note("Было ${managementMoney(original)} · Станет ${managementMoney(next)} · Разница ${managementMoney(delta)}")
            SettingsCheck("Доплата получена", receiveExtra){receiveExtra=it}
            // The filter keeps digits, dots and commas, so text like "1,2.3" can still get
            // through. The amount and method stay in state when the box is unticked.
            if(receiveExtra){Field("Сумма доплаты", extra){extra=it.filter{c->c.isDigit()||c=='.'||c==','}}; val options=listOf("cash" to "Наличные","card" to "POS-терминал","kaspi" to "Kaspi","bank" to "Перевод"); Picker("Способ", options.first{it.first==method}.second, options){ method=it }}
        }}, dismissButton={TextButton(onClick={edit=null}, enabled=!busy){Text("Закрыть")}})
    }
}

@Composable
fun NativePayroll(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    // The period starts as ISO date strings from Monday of this week to today;
    // with(DayOfWeek.MONDAY) stays in the Monday-to-Sunday week, so on a Sunday it gives the
    // Monday six days back.
    val scope = rememberCoroutineScope(); val dataState = remember { mutableStateOf<JsonObject?>(null) }; val data by dataState; val fromState = remember{mutableStateOf(LocalDate.now().with(DayOfWeek.MONDAY).toString())}; val from by fromState; val toState = remember{mutableStateOf(LocalDate.now().toString())}; val to by toState; val busyState = remember{mutableStateOf(false)}; val busy by busyState; val noticeState = remember{mutableStateOf("")}
    val selectedState = remember{mutableStateOf<JsonObject?>(null)}; var selected by selectedState
    suspend fun load() = loadPayroll(api, bearer, branch, busyState, fromState, toState, dataState, noticeState)
    // Changing branch or either date restarts the effect, cancelling a running load and loading
    // the new period; the header item is given the same from and to holders.
    LaunchedEffect(branch, from, to){load()}
    LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(18.dp), verticalArrangement=Arrangement.spacedBy(10.dp)) { item{NativePayrollItem(onBack, fromState, toState, busyState, noticeState)}; items(data?.rows("employees") ?: emptyList(), key={text(it,"id")}) { e -> Panel{NativePayrollPanel(e, objectOrNull(e, "settlement"), selectedState, busyState)} } }
    // Deduction and reason reset when another employee is selected. A comma becomes a dot before
    // parsing, so "1500,5" reads as 1500.5, and empty or unparsable text counts as 0.
    selected?.let{employee -> val deductionState = remember(employee){mutableStateOf("")}; var deduction by deductionState; val reasonState = remember(employee){mutableStateOf("")}; var reason by reasonState; val gross=text(employee,"amount").toDoubleOrNull()?:0.0; val withheld=deduction.replace(',', '.').toDoubleOrNull()?:0.0
        // The payable line is clamped at zero for display only: gross 50000 with a 60000 deduction
        // shows 0, while the unclamped withheld goes to SettleButton, whose returned composable is
        // called at once. This dialog can be dismissed while busy.
        AlertDialog(onDismissRequest={selected=null}, title={Text(text(employee,"full_name"))}, text={Column{Text("Начислено: ${managementMoney(gross)}"); Field("Удержание", deduction){deduction=it.filter{c->c.isDigit()||c=='.'||c==','}}; Field("Причина удержания", reason){reason=it}; Text("К выплате: ${managementMoney((gross-withheld).coerceAtLeast(0.0))}", fontWeight=FontWeight.Bold)}}, confirmButton={SettleButton(scope, api, bearer, branch, employee, fromState, toState, withheld, gross, busyState, deductionState, reasonState, noticeState, selectedState, dataState)()}, dismissButton={TextButton(onClick={selected=null}){Text("Закрыть")}})
    }
}

/**
 * Reloads when branch changes; a failed load only sets the error text, so rows from an earlier
 * load stay shown. Events are keyed by id and show action, date, staff and description.
 */
@Composable
fun NativeAuditLog(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) { var data by remember{mutableStateOf<JsonObject?>(null)}; var busy by remember{mutableStateOf(false)}; var error by remember{mutableStateOf("")}; LaunchedEffect(branch){busy=true;try{data=api.nativeScreen(bearer,branch,"audit-log");error=""}catch(_:Exception){error="Не удалось загрузить журнал действий."}finally{busy=false}}; LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(18.dp), verticalArrangement=Arrangement.spacedBy(9.dp)) { item{OutlinedButton(onClick=onBack){Text("Назад")}; if(busy) LinearProgressIndicator(Modifier.fillMaxWidth()); if(error.isNotBlank()) Note(error)}; items(data?.rows("events") ?: emptyList(), key={text(it,"id")}) { event -> Panel{Column(verticalArrangement=Arrangement.spacedBy(4.dp)){Text(text(event,"action"), fontWeight=FontWeight.Bold); Text(text(event,"date"), color=Muted); Text("Сотрудник: ${text(event,"staff")}", color=Muted); Text(text(event,"description"), color=Muted)}} } } }

/** The completed washes of the branch; a successful load clears any earlier notice, a failed one keeps the previous data. */
internal suspend fun loadNativeCompletedWashes(api: MobileApi, bearer: String, branch: Long, busy: MutableState<Boolean>, data: MutableState<JsonObject?>, notice: MutableState<String>) {
    // busy is set before the request and cleared in finally, so the progress bar goes away on
    // success, failure or cancellation.
    busy.value=true; try { data.value = api.nativeScreen(bearer,branch,"completed-washes"); notice.value="" } catch (_: Exception){notice.value="Не удалось загрузить завершённые мойки."} finally { busy.value=false }
}

/** The payroll of the period from..to; a successful load clears any earlier notice. */
internal suspend fun loadPayroll(api: MobileApi, bearer: String, branch: Long, busy: MutableState<Boolean>, from: MutableState<String>, to: MutableState<String>, data: MutableState<JsonObject?>, notice: MutableState<String>) {
    // from and to are read when the call starts and sent as entries of the parameter map, so each
    // load uses the dates current at its start.
    busy.value=true;try{data.value=api.nativeScreen(bearer,branch,"payroll", mapOf("from" to from.value,"to" to to.value)); notice.value=""}catch(_:Exception){notice.value="Не удалось загрузить расчёт зарплаты."}finally{busy.value=false}
}

/** One completed wash in the list; its number is green when paid is the string "true", red otherwise. */
internal fun NativeCompletedWashesPanelContent(order: JsonObject, editor: MutableState<JsonObject?>): @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement=Arrangement.spacedBy(7.dp)){Text("Мойка №${text(order,"id")}", color=if(text(order,"paid")=="true") Green else MaterialTheme.colorScheme.error, fontWeight=FontWeight.Bold); Text(text(order,"car_number"), color=Muted); Text("Завершено: ${managementMoney(text(order,"total_amount").toDoubleOrNull()?:0.0)}", color=Green); Text("Завершил: ${text(order,"paid_by_user")}", color=Muted); OutlinedButton(onClick={editor.value=order}, modifier=Modifier.fillMaxWidth()){Text("Изменить заказ")}}
}
