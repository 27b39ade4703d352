package kz.torrovel.crm.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
 * Uses Russian grouping, so 12500.0 is shown as "12 500 ₸".
 */
private fun managementMoney(value: Double): String = NumberFormat.getNumberInstance(Locale("ru")).format(value) + " ₸"

@Composable
fun NativeCompletedWashes(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JsonObject?>(null) }; var busy by remember { mutableStateOf(false) }; var notice by remember { mutableStateOf("") }
    var edit by remember { mutableStateOf<JsonObject?>(null) }
    // A successful load clears any earlier notice. A failed load keeps the previous data.
    suspend fun load() { busy=true; try { data = api.nativeScreen(bearer,branch,"completed-washes"); notice="" } catch (_: Exception){notice="Не удалось загрузить завершённые мойки."} finally { busy=false } }
    LaunchedEffect(branch) { load() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(18.dp), verticalArrangement=Arrangement.spacedBy(9.dp)) {
        item { OutlinedButton(onClick=onBack){Text("Назад")}; if(busy) LinearProgressIndicator(Modifier.fillMaxWidth()); if(notice.isNotBlank()) Note(notice) }
        // The card is tinted green only when paid is the string "true". Any other value, or a
        // missing one, gives red.
        items(data?.rows("orders") ?: emptyList(), key={text(it,"id")}) { order -> AppCard(if(text(order,"paid")=="true") statusGreen.copy(alpha=.18f) else statusRed.copy(alpha=.22f)){ Column(verticalArrangement=Arrangement.spacedBy(7.dp)){Text("Мойка №${text(order,"id")}", fontWeight=FontWeight.Bold); Text(text(order,"car_number"), color=mutedText); Text("Завершено: ${managementMoney(text(order,"total_amount").toDoubleOrNull()?:0.0)}", color=statusGreen); Text("Завершил: ${text(order,"paid_by_user")}", color=mutedText); OutlinedButton(onClick={edit=order}, modifier=Modifier.fillMaxWidth()){Text("Изменить заказ")}}} }
    }
    edit?.let { order ->
        var selected by remember(order){mutableStateOf(order.rows("services").map{text(it,"service_id")}.toSet())}
        // An order without employee_ids starts with no workers checked.
        var workers by remember(order){mutableStateOf(order.getAsJsonArray("employee_ids")?.map{it.asString}?.toSet()?:setOf())}
        var receiveExtra by remember(order){mutableStateOf(false)}; var extra by remember(order){mutableStateOf("")}; var method by remember(order){mutableStateOf("kaspi")}
        val catalog = data?.rows("catalog") ?: emptyList(); val staff = data?.rows("workers") ?: emptyList(); val original = text(order,"total_amount").toDoubleOrNull()?:0.0
        // The new total counts only selected services that appear in the catalog. For example,
        // selected prices of 3000 and 2000 give 5000 even if the order listed other services.
        val next = catalog.filter{text(it,"id") in selected}.sumOf{text(it,"price").toDoubleOrNull()?:0.0}
        // This can be negative when services are removed.
        val delta = next-original
        // The order update is sent before the extra payment, so a failing payment call leaves the
        // order already updated and the dialog still open. The body is built from a deep copy, so
        // the order object shown in the list is not changed. The whole extra amount goes to the
        // field of the chosen method and the other three get 0.0. For example, 1500 by card gives
        // card=1500 and cash, kaspi and bank all 0.
        AlertDialog(onDismissRequest={if(!busy)edit=null}, confirmButton={Button(onClick={scope.launch{busy=true;try{val body=order.deepCopy().apply{add("employee_ids", JsonArray().apply{workers.forEach{id->add(id)}}); add("services", JsonArray().apply{selected.forEach{id->add(JsonObject().apply{addProperty("service_id",id)})}})}; api.nativeAction(bearer,branch,"completed-washes/update",body); if(receiveExtra){val amount=extra.replace(',','.').toDoubleOrNull()?:0.0; if(amount>0)api.nativeAction(bearer,branch,"points/add",JsonObject().apply{addProperty("description","Доплата: мойка №${text(order,"id")}"); addProperty("order_id",text(order,"id").toLong()); addProperty("money_amount",amount); addProperty("cash",if(method=="cash")amount else 0.0); addProperty("card",if(method=="card")amount else 0.0); addProperty("kaspi",if(method=="kaspi")amount else 0.0); addProperty("bank",if(method=="bank")amount else 0.0)})}; notice="Заказ обновлён: ${managementMoney(next)}"; edit=null; load()}catch(e:Exception){notice=e.message?:"Не удалось обновить завершённую мойку."};busy=false}}, enabled=!busy, modifier=Modifier.fillMaxWidth()){Text("Сохранить")}}, title={Text("Мойка №${text(order,"id")}")}, text={Column(Modifier.heightIn(max=520.dp).verticalScroll(rememberScrollState())) {
            Text("Услуги", fontWeight=FontWeight.Bold); catalog.forEach { s -> SettingsCheck("${text(s,"name")} · ${managementMoney(text(s,"price").toDoubleOrNull()?:0.0)}", text(s,"id") in selected){checked-> selected = if(checked) selected+text(s,"id") else selected-text(s,"id") }}
            Text("Исполнители", modifier=Modifier.padding(top=10.dp), fontWeight=FontWeight.Bold); staff.forEach{w -> SettingsCheck(text(w,"full_name"), text(w,"id") in workers){checked-> workers=if(checked) workers+text(w,"id") else workers-text(w,"id")}}
            Note("Было ${managementMoney(original)} · Станет ${managementMoney(next)} · Разница ${managementMoney(delta)}")
            SettingsCheck("Доплата получена", receiveExtra){receiveExtra=it}
            // Input keeps only digits, dots and commas. A comma is read as a decimal point at save
            // time, so "12,5" becomes 12.5. Text that still does not parse counts as 0, and no
            // payment is sent.
            if(receiveExtra){Field("Сумма доплаты", extra){extra=it.filter{c->c.isDigit()||c=='.'||c==','}}; val options=listOf("cash" to "Наличные","card" to "POS-терминал","kaspi" to "Kaspi","bank" to "Перевод"); Picker("Способ", options.first{it.first==method}.second, options){ method=it }}
        }}, dismissButton={TextButton(onClick={edit=null}, enabled=!busy){Text("Закрыть")}})
    }
}

@Composable
fun NativePayroll(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) {
    // The default period runs from Monday of the current ISO week to today. On a Sunday it starts
    // six days earlier.
    val scope = rememberCoroutineScope(); var data by remember { mutableStateOf<JsonObject?>(null) }; var from by remember{mutableStateOf(LocalDate.now().with(DayOfWeek.MONDAY).toString())}; var to by remember{mutableStateOf(LocalDate.now().toString())}; var busy by remember{mutableStateOf(false)}; var notice by remember{mutableStateOf("")}
    var selected by remember{mutableStateOf<JsonObject?>(null)}
    suspend fun load(){busy=true;try{data=api.nativeScreen(bearer,branch,"payroll", mapOf("from" to from,"to" to to)); notice=""}catch(_:Exception){notice="Не удалось загрузить расчёт зарплаты."}finally{busy=false}}
    // The list reloads whenever the branch or either period end changes.
    LaunchedEffect(branch, from, to){load()}
    LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(18.dp), verticalArrangement=Arrangement.spacedBy(10.dp)) { item{OutlinedButton(onClick=onBack){Text("Назад")}; ActionPanel("Моя зарплата"){CalendarDateButton("Начало периода", from){from=it}; CalendarDateButton("Конец периода", to){to=it}; if(busy) LinearProgressIndicator(Modifier.fillMaxWidth())}; if(notice.isNotBlank()) Note(notice)}; items(data?.rows("employees") ?: emptyList(), key={text(it,"id")}) { e -> AppCard{Column(verticalArrangement=Arrangement.spacedBy(6.dp)) {Text(text(e,"full_name"), fontWeight=FontWeight.Bold); Text("Моек: ${text(e,"cnt")}", color=mutedText); val amount=text(e,"amount").toDoubleOrNull()?:0.0; Text(managementMoney(amount), color=statusGreen, fontWeight=FontWeight.ExtraBold); OutlinedButton(onClick={selected=e}, enabled=!busy, modifier=Modifier.fillMaxWidth()){Text("Удержание")}} } } }
    // The payout shown is never below zero: an accrual of 10000 with a deduction of 12000 shows 0.
    // The request still sends the raw amount and deduction.
    selected?.let{employee -> var deduction by remember(employee){mutableStateOf("")}; var reason by remember(employee){mutableStateOf("")}; val gross=text(employee,"amount").toDoubleOrNull()?:0.0; val withheld=deduction.replace(',', '.').toDoubleOrNull()?:0.0
        AlertDialog(onDismissRequest={selected=null}, title={Text(text(employee,"full_name"))}, text={Column{Text("Начислено: ${managementMoney(gross)}"); Field("Удержание", deduction){deduction=it.filter{c->c.isDigit()||c=='.'||c==','}}; Field("Причина удержания", reason){reason=it}; Text("К выплате: ${managementMoney((gross-withheld).coerceAtLeast(0.0))}", fontWeight=FontWeight.Bold)}}, confirmButton={Button(onClick={scope.launch{busy=true;try{api.nativeAction(bearer,branch,"payroll/settle",JsonObject().apply{addProperty("user_id",text(employee,"id")); addProperty("from",from); addProperty("to",to); addProperty("amount",gross); addProperty("deduction",withheld); addProperty("reason",reason)}); notice="Выплачено: ${managementMoney((gross-withheld).coerceAtLeast(0.0))}"; selected=null; load()}catch(e:Exception){notice=e.message?:"Не удалось сохранить выплату."};busy=false}}, enabled=!busy){Text("Сохранить")}}, dismissButton={TextButton(onClick={selected=null}){Text("Закрыть")}})
    }
}

/**
 * The log loads once per branch and has no manual reload.
 */
@Composable
fun NativeAuditLog(api: MobileApi, bearer: String, branch: Long, onBack: () -> Unit) { var data by remember{mutableStateOf<JsonObject?>(null)}; var busy by remember{mutableStateOf(false)}; var error by remember{mutableStateOf("")}; LaunchedEffect(branch){busy=true;try{data=api.nativeScreen(bearer,branch,"audit-log");error=""}catch(_:Exception){error="Не удалось загрузить журнал действий."}finally{busy=false}}; LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(18.dp), verticalArrangement=Arrangement.spacedBy(9.dp)) { item{OutlinedButton(onClick=onBack){Text("Назад")}; if(busy) LinearProgressIndicator(Modifier.fillMaxWidth()); if(error.isNotBlank()) Note(error)}; items(data?.rows("events") ?: emptyList(), key={text(it,"id")}) { event -> AppCard{Column(verticalArrangement=Arrangement.spacedBy(4.dp)){Text(text(event,"action"), fontWeight=FontWeight.Bold); Text(text(event,"date"), color=mutedText); Text("Сотрудник: ${text(event,"staff")}", color=mutedText); Text(text(event,"description"), color=mutedText)}} } } }
