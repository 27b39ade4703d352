/*
 * Shows a branch's production statistics report as a scrolling Compose screen and lets the user
 * correct weights and product sections. NativeProductionStatistics keeps the period, dates, loaded
 * report and dialog targets in remembered state. A LaunchedEffect keyed on bearer, branch, period,
 * dates and a revision counter calls reload, which fetches the report through
 * MobileApi.nativeScreen and stores either the report or an error message. The two dialogs send
 * changes through save, which posts to MobileApi.nativeSave with an operation id and increments
 * the revision on success, so the report is fetched again. The JsonObject helpers read fields with
 * empty or zero fallbacks, and ProductionPanel gives each card the same framed look.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kz.torrovel.crm.data.MobileApi

/**
 * Returns a fresh empty object when the key is missing or is not an object. This lets chained
 * reads such as totals then dough end in a zero total instead of a null.
 */
private fun JsonObject.pObject(key: String): JsonObject = this[key]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
/**
 * A missing key or JSON null gives an empty string, so blank document numbers or names simply
 * render as empty text.
 */
private fun JsonObject.pText(key: String): String = this[key]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
/**
 * A missing key or JSON null reads as 0.0, which also keeps the unclassified banner hidden when
 * the count is absent.
 */
private fun JsonObject.pNumber(key: String): Double = this[key]?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
/**
 * An absent or non-array value gives an empty list, and array entries that are not objects are
 * dropped. Every row handed to the list is therefore a JsonObject.
 */
private fun JsonObject.pRows(key: String): List<JsonObject> = this[key]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { value -> value.isJsonObject }?.asJsonObject }.orEmpty()
/**
 * Formats with the Russian locale's grouping and decimal comma, keeping up to six fraction digits.
 * For example, 2.5 becomes "2,5" and 12.0 shows no fraction. A new formatter is built on each
 * call.
 */
private fun productionNumber(value: Double): String = NumberFormat.getNumberInstance(Locale("ru")).apply { maximumFractionDigits = 6 }.format(value)
/**
 * Any group outside the four known keys, including an empty one, falls to the "section not set"
 * label.
 */
private fun productionGroupLabel(value: String) = when (value) {
    "dough" -> "Тесто"; "finished" -> "Изделия из теста"; "packing" -> "Фасовка · без повторного учёта"; "ignore" -> "Исключено из статистики"; else -> "Раздел не указан"
}

/** The report's query (period, from, to), for its load and its export. */
internal fun nativeProductionQuery(period: MutableState<SalesPeriod>, from: MutableState<LocalDate>, to: MutableState<LocalDate>): Map<String, String> =
    mapOf("period" to period.value.name.lowercase(), "from" to from.value.toString(), "to" to to.value.toString())

/**
 * The opt-in is required because Material3 marks DatePicker, DatePickerDialog and
 * rememberDatePickerState as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeProductionStatistics(api: MobileApi, bearer: String, branchId: Long) {
    val scope = rememberCoroutineScope()
    // Keyed on bearer and branchId, so switching login or branch resets the period to MONTH. The
    // date states below are not keyed and keep their values.
    val periodState = remember(bearer, branchId) { mutableStateOf(SalesPeriod.MONTH) }
    var period by periodState
    // The default start is the first day of the current month, for example the 1st when the screen
    // opens on the 17th.
    val fromState = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1)) }
    var from by fromState
    val toState = remember { mutableStateOf(LocalDate.now()) }
    var to by toState
    // Null means no date picker is open. "from" or "to" selects which date the picker edits.
    var dateField by remember { mutableStateOf<String?>(null) }
    var data by remember(bearer, branchId) { mutableStateOf<JsonObject?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var saved by remember { mutableStateOf("") }
    // Used only as an effect key. Incrementing it forces a reload even when period and dates are
    // unchanged.
    var revision by remember { mutableIntStateOf(0) }
    var filter by remember { mutableStateOf("all") }
    // Current page of the operations list, counted from 1, with 30 rows per page.
    var visible by remember { mutableIntStateOf(1) }
    // A non-null row opens the section dialog for that row's item_id. Editing below does the same
    // for the weight dialog.
    var classifying by remember { mutableStateOf<JsonObject?>(null) }
    var editing by remember { mutableStateOf<JsonObject?>(null) }
    var weight by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // Maps an exact field set to the operation id sent with it. It is reset along with the report
    // when bearer or branch changes.
    val operationIds = remember(bearer, branchId) { mutableMapOf<Map<String, String>, String>() }

    fun query(): Map<String, String> = nativeProductionQuery(periodState, fromState, toState)

    // Loads the report for the current query into data. The LaunchedEffect below is its only
    // caller.
    suspend fun reload() {
        // The page goes back to 1 so that a shorter new list is not shown past its end, and the
        // old error banner is cleared before the request.
        loading = true; error = ""; visible = 1
        try {
            val result = api.nativeScreen(bearer, branchId, "erp-production-statistics", query())
            // Only a response whose ok field reads "true" replaces the report. Otherwise the
            // previous report stays on screen and the server's error text is shown.
            if (result.pText("ok") == "true") data = result else error = result.pText("error")
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            error = "Не удалось загрузить отчёт о выпуске. Повторите позже."
        } finally {
            loading = false
        }
    }

    // The operation id is kept per field set so a retried request is not applied twice
    fun save(fields: Map<String, String>) {
        // Ignores the call while an earlier save is marked as running.
        if (saving) return
        // Resending the same field map reuses its id. For example, a failed weight save of "1.5"
        // with the same reason sends the same operation_id on retry.
        val id = operationIds.getOrPut(fields) { UUID.randomUUID().toString() }
        scope.launch {
            saving = true
            try {
                // The id is added only to the sent map. The cache key stays the bare field set, so
                // the lookup above still matches on a retry.
                val result = api.nativeSave(bearer, branchId, "erp-actions", fields + ("operation_id" to id))
                if (result.pText("ok") == "true") {
                    // On success the id is dropped, so an identical later edit counts as a new
                    // operation. Both dialogs close, and the revision bump triggers a reload.
                    operationIds.remove(fields); editing = null; classifying = null
                    saved = result.pText("message"); revision++
                } else error = result.pText("error")
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                error = "Подтверждение не получено. Повторите — операция не продублируется."
            } finally {
                saving = false
            }
        }
    }

    // Any change to these keys cancels a running reload and starts a new one.
    LaunchedEffect(bearer, branchId, period, from, to, revision) { reload() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(key = "production-stat-heading") { Text("Статистика выпуска", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        item(key = "production-stat-period") {
            ProductionPanel {
                Text("Период", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A preset period replaces both dates with that period's from() and to().
                    // CUSTOM keeps the current dates and shows the two date chips below.
                    SalesPeriod.entries.forEach { item -> FilterChip(selected = period == item, onClick = { period = item; if (item != SalesPeriod.CUSTOM) { from = item.from(); to = item.to() } }, label = { Text(item.label) }) }
                }
                if (period == SalesPeriod.CUSTOM) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = dateField == "from", onClick = { dateField = "from" }, label = { Text("С $from") })
                        FilterChip(selected = dateField == "to", onClick = { dateField = "to" }, label = { Text("По $to") })
                    }
                }
            }
        }
        if (loading) item(key = "production-stat-loading") { ProductionPanel { Text("Обновляю данные", fontWeight = FontWeight.Bold) } }
        // Retry increments revision, which reruns the effect with the same query.
        if (error.isNotBlank()) item(key = "production-stat-error") { Surface(color = MaterialTheme.colorScheme.errorContainer, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text(error, color = MaterialTheme.colorScheme.onErrorContainer); TextButton(onClick = { revision++ }) { Text("Повторить") } } } }
        if (saved.isNotBlank()) item(key = "production-stat-notice") { Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth()) { Text(saved, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onPrimaryContainer) } }

        val report = data
        if (report != null) {
            item(key = "production-stat-dates") { Text("${report.pText("from")} — ${report.pText("to")}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Each total is read from totals.<key>.total. A missing section shows as 0.
            listOf("dough" to "Произведено теста", "finished" to "Готовые изделия из теста").forEach { (key, title) ->
                val total = report.pObject("totals").pObject(key)
                item(key = "production-stat-total-$key") {
                    ProductionPanel {
                        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(productionNumber(total.pNumber("total")), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    }
                }
            }
            item(key = "production-stat-policy") { ProductionPanel { Text("Фасовка не увеличивает произведённый и готовый выпуск", fontWeight = FontWeight.Bold); Text("Вес фасовки доступен для проверки в выбранных документах и не складывается с исходными выпусками второй раз.", color = MaterialTheme.colorScheme.onSurfaceVariant) } }
            // Shown only when the report counts at least one unclassified product, together with
            // their combined weight.
            if (report.pNumber("unclassified_count") > 0) item(key = "production-stat-unclassified") { Surface(color = MaterialTheme.colorScheme.tertiaryContainer, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth()) { Text("Есть ${productionNumber(report.pNumber("unclassified_count"))} товаров без раздела выпуска — ${productionNumber(report.pNumber("unclassified_weight_kg"))} кг. Укажите раздел в строке документа.", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onTertiaryContainer) } }
            // Passes the MutableState holders themselves, not their current values, together with
            // the screen's scope and context.
            item(key = "production-stat-export") { with(ExportButtonItem(periodState, scope, api, bearer, branchId, LocalContext.current, fromState, toState, savingState, errorState, loadingState)) { Content() } }

            item(key = "production-stat-products-title") { Text("Товары", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
            val products = report.pRows("products")
            // LazyColumn keys must be unique. Including the group lets the same item_id appear
            // once per section without a clash.
            items(products, key = { "production-stat-product:${it.pText("group")}:${it.pText("item_id")}" }) { row ->
                val name = row.pText("name")
                val label = "${row.pText("document_count")} док. · ${productionGroupLabel(row.pText("group"))}"
                ProductionPanel { Text(name, fontWeight = FontWeight.Bold); Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant); Text("${productionNumber(row.pNumber("weight_kg"))} кг", fontWeight = FontWeight.Bold) }
            }

            item(key = "production-stat-document-filter") { Text("Фильтр документов: ${if (filter == "all") "Все" else productionGroupLabel(filter)}", fontWeight = FontWeight.Bold) }
            // Keeps every operation when filter is "all". Otherwise it keeps only rows whose group
            // equals the filter.
            val allOperations = report.pRows("operations").filter { filter == "all" || it.pText("group") == filter }
            // Selects one page of up to 30 rows. For example, with page 2 of 65 operations it
            // skips 30 and shows rows 31 to 60.
            val rows = allOperations.drop((visible - 1) * 30).take(30)
            items(rows, key = { "production-stat-document:${it.pText("id")}" }) { row ->
                val label = row.pText("document_no")
                val type = row.pText("operation")
                val description = "$type · ${row.pText("date").replace("T", " ")}"
                ProductionPanel {
                    if (label.isNotBlank()) Text(label, fontWeight = FontWeight.Bold)
                    Text(description)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Clears the previous input before opening the weight dialog for this row.
                        TextButton(enabled = !saving, onClick = { weight = ""; reason = ""; editing = row }) { Text("Вес") }
                        TextButton(enabled = !saving, onClick = { classifying = row }) { Text("Раздел") }
                    }
                }
            }
            if (allOperations.isEmpty()) item(key = "production-stat-empty") { Text("В выбранном разделе документов нет", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            item(key = "production-stat-pages") {
                // Rounds up, with at least one page. For example, 65 rows give (65 + 29) / 30 = 3
                // pages, and 0 rows still show "1 / 1".
                val pages = maxOf(1, (allOperations.size + 29) / 30)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(enabled = visible > 1, onClick = { visible -= 1 }) { Text("Назад") }
                    Text("$visible / $pages")
                    TextButton(enabled = visible < pages, onClick = { visible += 1 }) { Text("Далее") }
                }
            }
        }
    }

    // Weight confirmation for a production document
    val weightTarget = editing
    // Save is enabled only when the weight, with a comma turned into a point, parses above zero
    // and the trimmed reason has at least 3 characters. For example, "1,5" is sent as "1.5". The
    // reason is capped at 500 characters, and the dialog cannot be dismissed while a save runs.
    if (weightTarget != null) AlertDialog(onDismissRequest = { if (!saving) editing = null }, title = { Text("Вес фасовки") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(weightTarget.pText("document_no") + " · " + weightTarget.pText("name")); OutlinedTextField(value = weight, onValueChange = { weight = it }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), label = { Text("Вес, кг") }); OutlinedTextField(value = reason, onValueChange = { reason = it.take(500) }, label = { Text("Причина") }); Text("Вес сохранится в статистике с записью в журнале. Складские и денежные операции не изменятся.") } }, confirmButton = { TextButton(enabled = !saving && (weight.replace(',', '.').toDoubleOrNull() ?: 0.0) > 0.0 && reason.trim().length >= 3, onClick = { save(mapOf("action" to "production_weight_confirm", "production_id" to weightTarget.pText("id"), "weight_kg" to weight.replace(',', '.'), "reason" to reason.trim())) }) { Text("Сохранить") } }, dismissButton = { TextButton(enabled = !saving, onClick = { editing = null }) { Text("Отмена") } })

    // Persistent product classification update
    val productTarget = classifying
    // Each section button saves at once with its group key. Errors are shown inside the dialog,
    // because the list's error banner sits behind it. Success clears classifying, which closes the
    // dialog.
    if (productTarget != null) AlertDialog(onDismissRequest = { if (!saving) classifying = null }, title = { Text("Раздел выпуска") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(productTarget.pText("name")); Text("Раздел применяется ко всем выпускам этой номенклатуры. Склад и деньги не изменяются."); listOf("dough" to "Тесто", "finished" to "Изделия из теста", "ignore" to "Не включать в статистику").forEach { (key, label) -> TextButton(enabled = !saving, onClick = { save(mapOf("action" to "statistics_product_save", "item_id" to productTarget.pText("item_id"), "statistic_group" to key)) }) { ButtonLabelContent(label) } }; if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error) } }, confirmButton = { TextButton(enabled = !saving, onClick = { classifying = null }) { Text("Закрыть") } })

    if (dateField != null) {
        // Copied into a local value so the dialog's lambdas keep the field that was chosen when
        // the picker opened.
        val selectedField = dateField!!
        // Both conversions use UTC midnight, matching the UTC millis the Material3 DatePicker
        // works in. The chosen day therefore round-trips unchanged whatever the device time zone.
        val state = rememberDatePickerState(initialSelectedDateMillis = (if (selectedField == "from") from else to).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
        DatePickerDialog(onDismissRequest = { dateField = null }, confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { val value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate(); if (selectedField == "from") from = value else to = value }; dateField = null }) { Text("OK") } }, dismissButton = { TextButton(onClick = { dateField = null }) { Text("Отмена") } }) { DatePicker(state = state) }
    }
}

@Composable
private fun ProductionPanel(content: @Composable ColumnScope.() -> Unit) {
    // The shared card frame: full width, rounded 18dp border, and 16dp padding with 6dp gaps
    // between children.
    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content) }
}
