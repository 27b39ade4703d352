/*
 * Shows a branch's day report: it loads the report for a chosen period or administrator shift and
 * renders totals, payment reconciliation, where receipts came from, per-worker earnings and
 * per-order details. All filter inputs live in remembered Compose state. load() reads them, first
 * shows any cached copy, then asks api.nativeScreen for "day-report" and stores a successful
 * answer back in the cache under the same key. The filter controls only feed that state and call
 * load(). The body below them draws whatever JsonObject is in result. reportMoney formats every
 * money string.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache

import retrofit2.HttpException

/**
 * Formats with the Russian number format and appends the tenge sign, so "12500.5" becomes "12
 * 500,5 ₸". Empty or non-numeric input counts as 0.0 and shows "0 ₸".
 */
private fun reportMoney(value: String): String = "${NumberFormat.getNumberInstance(Locale("ru")).format(value.toDoubleOrNull() ?: 0.0)} ₸"

@Composable
fun NativeDayReport(api: MobileApi, bearer: String, branch: Long, cache: NativeCache) {
    // The period is one of the chip keys "today", "yesterday", "week" or "custom". Only "custom"
    // uses the from and to fields.
    var period by remember { mutableStateOf("today") }
    var from by remember { mutableStateOf(LocalDate.now().toString()) }
    // Starts equal to from when first composed. After that the two dates are edited separately.
    var to by remember { mutableStateOf(from) }
    var shiftMode by remember { mutableStateOf(false) }
    // 0 means no administrator is chosen. In shift mode that disables the load button.
    var administratorId by remember { mutableLongStateOf(0L) }
    var shiftDate by remember { mutableStateOf(LocalDate.now().toString()) }
    // Keyed on branch, so switching branches drops the shown report. The filters survive the
    // switch.
    var result by remember(branch) { mutableStateOf<JsonObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        busy = true
        // The key includes every filter that is sent, plus shiftDate even outside shift mode. The
        // administrator part is 0 unless shiftMode is on. With administrator 7 in shift mode it
        // reads "day-report:<period>:<from>:<to>:7:<shiftDate>", so each administrator's report is
        // cached separately.
        val key = "day-report:$period:$from:$to:${if (shiftMode) administratorId else 0L}:$shiftDate"
        val cached = withContext(Dispatchers.IO) { cache.get(key, JsonObject::class.java) }
        // The cached copy, possibly null, is shown at once while the network request runs.
        result = cached
        try {
            // The administrator and shift date are sent only when shift mode has a real id.
            // Otherwise the server gets just the period range.
            val params = buildMap { put("period", period); put("from", from); put("to", to); if (shiftMode && administratorId > 0) { put("administrator_id", administratorId.toString()); put("shift_date", shiftDate) } }
            val response = api.nativeScreen(bearer, branch, "day-report", params)
            // Success is signalled by an "ok" field read as the string "true". Anything else
            // clears the report and shows the server's error text.
            if (response.text("ok") == "true") {
                result = response
                withContext(Dispatchers.IO) { cache.put(key, response) }
                // On success the message becomes the response's range_error text, which replaces
                // any earlier offline or error message.
                error = response.text("range_error")
            }
            else {
                result = null
                error = response.text("error")
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is not swallowed by the generic Exception
            // branch below.
            throw e
        } catch(e: HttpException) {
            // On 401 or 403 even the cached report is dropped, so nothing is shown without access.
            // Other HTTP failures keep the cached copy and say whether one exists.
            if(e.code() == 401 || e.code() == 403) {
                result = null
                error = "Нет доступа к отчёту."
            } else {
                error = if(result != null) "Нет связи. Показан сохранённый отчёт; новые операции появятся после синхронизации." else "Для первой загрузки отчёта нужна связь."
            }
        } catch (e: Exception) { error = if (result != null) "Нет связи. Показан сохранённый отчёт; новые операции появятся после синхронизации." else "Для первой загрузки отчёта нужна связь." } finally { busy = false }
    }
    // Auto-loads when branch, period or shiftMode changes, but only for preset periods outside
    // shift mode. Custom ranges and shifts wait for the button, so half-typed dates are not sent.
    LaunchedEffect(branch, period, shiftMode) { if(period != "custom" && !shiftMode) load() }
    // A local val lets the null check below smart-cast, since result is a delegated state
    // property.
    val report = result
    // A restricted shift report hides every period, shift and date control. The header then
    // describes only that shift.
    val restrictedShift = report?.text("restricted_shift") == "true"
    val administrators = report?.rows("administrators").orEmpty()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        if(!restrictedShift) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            listOf("today" to "Сегодня","yesterday" to "Вчера","week" to "Неделя","custom" to "Период").forEach { (key,label)-> FilterChip(!shiftMode && period == key,{ shiftMode=false; period=key },{Text(label)}) }
            // The first time shift mode is turned on, the first administrator is preselected. An
            // unparseable id leaves 0, which keeps the button disabled.
            if(administrators.isNotEmpty()) FilterChip(shiftMode,{ shiftMode=true; if(administratorId == 0L) administratorId = administrators.first().text("id").toLongOrNull() ?: 0L },{Text("Смена")})
        }
        if(!restrictedShift && shiftMode && administrators.isNotEmpty()) {
            // An admin_shift of "second" is labelled with the night hours. Any other value gets
            // the day hours. The picker hands back the id string, which is stored as a Long.
            Picker("Администратор", administrators.firstOrNull { it.text("id").toLongOrNull() == administratorId }?.text("full_name") ?: "Выберите", administrators.map { it.text("id") to "${it.text("full_name")} · ${if(it.text("admin_shift") == "second") "22:00–10:00" else "10:00–22:00"}" }) { administratorId = it.toLong() }
            Field("Дата начала смены", shiftDate){shiftDate=it}
        }
        if(!restrictedShift && !shiftMode && period == "custom") {
            Field("Период с", from) { from = it }
            Field("Период по", to) { to = it }
        }
        // Enabled only while idle and, in shift mode, when an administrator is set. The label
        // reads "Показать" for manual filters and "Обновить" for presets.
        TextButton({ scope.launch { load() } }, enabled=!busy && (!shiftMode || administratorId > 0L)) { Text(if(period == "custom" || shiftMode) "Показать" else "Обновить") }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Note(error)
        // Without a report the Column body stops here, after the controls, progress bar and
        // message.
        val day = report ?: return@Column
        // Keeps hours and minutes, so "10:00:00" becomes "10:00". When the field is blank it falls
        // back to "10:00".
        val reportDay = day.text("report_day_start").take(5).ifBlank { "10:00" }
        Note(if(restrictedShift) "${if(day.text("shift") == "second") "Вторая смена · 22:00–10:00" else "Первая смена · 10:00–22:00"} · ${day.text("range_from")} — ${day.text("range_to")}" else "${day.text("range_from")} — ${day.text("range_to")} · отчётный день $reportDay–$reportDay")
        val totals = day.getAsJsonObject("totals")
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // The order count falls back to the washes field when orders is blank.
            listOf("ЗАКАЗОВ" to totals.text("orders").ifBlank { totals.text("washes") },"РАБОТ" to reportMoney(totals.text("work")),"ИСПОЛНИТЕЛЯМ" to reportMoney(totals.text("salary"))).forEach { (h,v)-> Column(Modifier.weight(1f)) { Text(h, style=MaterialTheme.typography.labelSmall); Text(v, fontWeight= FontWeight.Bold) } }
        }

        Panel {
            Heading("Сверка выполненных работ")
            Note("По дате завершения работ — независимо от того, когда клиент заплатил.")
            // When the reconciliation object is absent, every line shows "0 ₸" through the
            // empty-string fallback.
            val r = day.getAsJsonObject("reconciliation")
            listOf(
                "work_paid" to "Оплачено по этим работам",
                "work_paid_later" to "Из них оплачено позже периода",
                "work_unpaid" to "Ожидает оплаты",
                "work_company_due" to "Выставлено компаниям"
            ).forEach { (key,label)->
                Row(Modifier.fillMaxWidth().padding(vertical=4.dp)) { Text(label, Modifier.weight(1f), color=MaterialTheme.colorScheme.onSurfaceVariant); Text(reportMoney(r?.text(key) ?: ""), fontWeight=FontWeight.Bold) }
            }
            HorizontalDivider(Modifier.padding(vertical=6.dp))
            // The closing total of the work done in the period, set below the divider.
            Row(Modifier.fillMaxWidth()) { Text("Стоимость работ периода", Modifier.weight(1f), fontWeight=FontWeight.Bold); Text(reportMoney(r?.text("work_total") ?: ""), color=Color(0xFF70D9FF), fontWeight=FontWeight.Bold) }
        }

        Panel {
            Heading("Откуда поступили деньги")
            Note("По фактической дате оплаты: сегодня может быть оплачен вчерашний долг.")
            val origins = day.getAsJsonObject("receipt_origins")
            listOf(
                "period_work" to "За работы выбранного периода",
                "earlier_work" to "Погашение прежних долгов",
                "company_settlement" to "Оплаты компаний",
                "advance" to "Авансы за будущие работы",
                "unlinked" to "Без привязки к работе"
            ).forEach { (key,label)->
                val value=origins?.text(key) ?: ""
                // Zero or non-numeric amounts are hidden, so "0.00" for advances shows no row. The
                // two work-related origins are always shown, even at zero.
                if((value.toDoubleOrNull() ?: 0.0) != 0.0 || key in setOf("period_work","earlier_work")) {
                    Row(Modifier.fillMaxWidth().padding(vertical=4.dp)) { Text(label, Modifier.weight(1f), color=MaterialTheme.colorScheme.onSurfaceVariant); Text(reportMoney(value), fontWeight=FontWeight.Bold) }
                }
            }
        }
        // One row per worker shows name, order count, work amount and accrued salary. An empty
        // list shows a placeholder note instead.
        Panel { Heading("Начисления исполнителям"); day.rows("workers").forEach { Row { Column(Modifier.weight(1f)) { Text(it.text("full_name"), fontWeight=FontWeight.Bold); Text("${it.text("wash_count")} заказов · работы ${reportMoney(it.text("work_amount"))}", style=MaterialTheme.typography.bodySmall) }; Text(reportMoney(it.text("salary_amount")), color=Color(0xFF62DEB5)) } }; if(day.rows("workers").isEmpty()) Note("За выбранный период начислений пока нет.") }
        // Times keep the last eight characters and then the first five of those, so a value ending
        // in 14:35:20 shows 14:35.
        Panel { Heading("Детальная расшифровка"); day.rows("details").forEach { x ->
            Row { Text(x.text("full_name"), Modifier.weight(1f), fontWeight=FontWeight.Bold); Text(x.text("completed_at").takeLast(8).take(5), color=Color(0xFF6BD9E4)) }
            // Blank parts are dropped before joining with " · ", so missing plate or customer
            // leaves no empty separators.
            Text(listOf(x.text("source_label"),x.text("plate_number"),"${x.text("make_text")} ${x.text("model_text")}",x.text("customer_name")).filter{it.isNotBlank()}.joinToString(" · "), style=MaterialTheme.typography.bodySmall)
            // The arrival, finish and duration lines appear only when both start and end times are
            // present.
            if(x.text("started_at").isNotBlank() && x.text("ended_at").isNotBlank()) {
                Text("Заехал ${x.text("started_at").takeLast(8).take(5)} · завершено ${x.text("ended_at").takeLast(8).take(5)}", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodySmall)
                Text("Длительность мойки: ${x.text("duration_minutes")} мин", color=Color(0xFF6BD9E4), fontWeight=FontWeight.Bold)
            }
            Text("Оплата: ${x.text("payment_label").ifBlank{"Способ не указан"}}", color=Color(0xFF62DEB5), fontWeight=FontWeight.SemiBold, style=MaterialTheme.typography.bodySmall)
            // The service lines below use service_key. When that is blank they use
            // queue_id:employee_id instead, so queue 15 and employee 4 look up "15:4". With no
            // services object, none are drawn.
            Text("Работа ${reportMoney(x.text("work_amount"))} · начислено ${reportMoney(x.text("salary_amount"))}")
            // Service breakdowns live on the report itself, keyed per detail row
            day.getAsJsonObject("services")?.rows(x.text("service_key").ifBlank{"${x.text("queue_id")}:${x.text("employee_id")}"})?.forEach { s -> Text("${s.text("service_name")} · ${reportMoney(s.text("service_amount"))} · ${s.text("performer_percent")}% × ${s.text("share_percent")}% = ${reportMoney(s.text("salary_amount"))}", style=MaterialTheme.typography.bodySmall) }
            // Separates each detail row from the next one.
            HorizontalDivider(Modifier.padding(vertical=8.dp))
        }; if(day.rows("details").isEmpty()) Note("Расшифровка появится после завершения работы.") }
    }
}
