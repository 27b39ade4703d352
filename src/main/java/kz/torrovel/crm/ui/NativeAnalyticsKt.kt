/*
 * Renders the analytics screen for one branch: period chips, an income/expense/balance summary,
 * and a list of bad-debt orders that open a payment dialog. Data comes from the load
 * function at the end of this file, which serves the "today" and "month" periods from a 15-minute cache when it can and
 * otherwise calls the API on the IO dispatcher. Every user-triggered load runs through
 * OperationManager under the "analytics" key, and opBusy on that key disables the buttons
 * meanwhile. A flag swaps the whole screen for the bay board, and Back returns from it.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

/**
 * Blank input counts as zero and any parse failure yields "0". The value is rounded half-up to the
 * scale and grouped by Russian locale rules, so "1234.567" with scale 2 becomes 1234.57 and prints
 * as "1 234,57".
 */
internal fun analyticsNumber(value: String, scale: Int = 0): String = runCatching {
    val number = BigDecimal(value.ifBlank { "0" })
        .setScale(scale, RoundingMode.HALF_UP)
        .stripTrailingZeros()
    NumberFormat.getNumberInstance(Locale("ru")).format(number)
}.getOrDefault("0")

/**
 * Uses the default scale 0, so amounts are whole tenge: "1500.4" gives "1 500 ₸".
 */
internal fun analyticsMoney(v: String) = analyticsNumber(v) + " ₸"

@Composable
fun NativeAnalytics(api: MobileApi, bearer: String, branch: Long, cache: NativeCache, onFinance: (Long) -> Unit, onBays: () -> Unit) {
    // The early return below skips every remember that follows, so that state leaves composition
    // while the board is open and starts over on return: period goes back to "today", data to
    // null, and a fresh load runs.
    var showBays by remember { mutableStateOf(false) }
    // Enabled only while the board is shown, so Back closes the board instead of leaving the
    // screen.
    BackHandler(showBays) { showBays = false }
    if (showBays) {
        NativeBayBoard(api, bearer, branch, cache, onBays) { showBays = false }
        return
    }
    val periodState = remember { mutableStateOf("today") }
    var period by periodState
    // Dates are ISO strings that default to today and are placed in the query exactly as typed.
    val dateFromState = remember { mutableStateOf(LocalDate.now().toString()) }
    var dateFrom by dateFromState
    val dateToState = remember { mutableStateOf(dateFrom) }
    var dateTo by dateToState
    // Loaded data is dropped when the branch changes.
    val dataState = remember(branch) { mutableStateOf<JsonObject?>(null) }
    val data by dataState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf("") }
    val error by errorState
    // What became of the last payment: saved, refused with the server's reason, or waiting on the phone.
    val status = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the order_id and action of the tapped bad debt; a non-null value shows the payment
    // dialog.
    val paymentState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var payment by paymentState
    suspend fun load() = load(api, bearer, branch, busyState, periodState, dateFromState, dateToState, cache, dataState, errorState)
    // Reruns when the branch or period changes; selecting "custom" loads nothing until "Применить
    // период" is pressed.
    LaunchedEffect(branch, period) { if (period != "custom") load() }
    LazyColumn(Modifier.fillMaxSize(), state = rememberLazyListState(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { NativeScreenTitle("Аналитика", "Финансы тихой зоны") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clearing the bearer's cache first makes load skip the cache and fetch from the
                // API.
                FilledTonalButton({ OperationManager.run("analytics", scope) { cache.clear(bearer); load() } }, enabled = !opBusy("analytics")) { Text("Обновить") }
                Button({ showBays = true }, enabled = !opBusy("analytics")) { Text("Места боксов") }
            }
        }
        if (status.value.isNotEmpty()) item { Note(status.value) }
        if (busy) item { NativeLoading("Загружаем аналитику...") }
        else if (error.isNotEmpty()) item { NativeError(error) { scope.launch { OperationManager.run("analytics", scope) { load() } } } }
        // The period chips always render; everything after them renders only when data is loaded.
        item {
            NativeCard {
                Text("Период", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("today" to "Сегодня", "month" to "Месяц", "custom" to "Даты").forEach { (k, t) -> FilterChip(period == k, { period = k; if (k != "custom") scope.launch { OperationManager.run("analytics", scope) { load() } } }, { Text(t) }) }
                }
                if (period == "custom") {
                    OutlinedTextField(dateFrom, { dateFrom = it }, Modifier.fillMaxWidth(), label = { Text("От") }, singleLine = true)
                    OutlinedTextField(dateTo, { dateTo = it }, Modifier.fillMaxWidth(), label = { Text("До") }, singleLine = true)
                    Button({ scope.launch { OperationManager.run("analytics", scope) { load() } } }, enabled = !opBusy("analytics")) { Text("Применить период") }
                }
            }
        }
        data?.let { root ->
            item {
                // If summary is absent, each line falls back to "0" and shows "0 ₸".
                val summary = root.objectOrNull("summary")
                NativeCard {
                    Text(root.text("period_label").ifBlank { "Период" }, style = MaterialTheme.typography.titleMedium)
                    DetailLine("Приход", analyticsNumber(summary?.text("income_total") ?: "0", 2) + " ₸", true)
                    DetailLine("Расход", analyticsNumber(summary?.text("expense_entered_total") ?: "0", 2) + " ₸", true)
                    DetailLine("Сальдо", analyticsNumber(summary?.text("expense_net") ?: "0", 2) + " ₸", true)
                }
            }
            item {
                NativeCard {
                    Text("Удержания мастеров", style = MaterialTheme.typography.titleMedium)
                    TextButton({ onFinance(0) }) { Text("Открыть финансовый модуль") }
                }
            }
            // Entries that are not JSON objects are skipped.
            root.rows("bad_debts").forEach { x ->
                val j = x
                // Tapping opens payment only when order_id is a number, so entries without a
                // numeric id do nothing.
                item { NativeCard(onClick = { if (j.text("order_id").toLongOrNull() != null) payment = j.text("order_id") to j.text("action") }) {
                    Text("#${j.text("order_id").ifBlank { "-" }}  ${j.text("title").ifBlank { "Заказ" }}", style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(j.text("subtitle"), style = MaterialTheme.typography.bodySmall)
                    Text(analyticsMoney(j.text("amount")), color = MaterialTheme.colorScheme.error)
                } }
            }
        }
    }
    payment?.let { (id, action) ->
        var method by remember(id, action) { mutableStateOf("") }
        // Confirm needs a chosen method. "bank" is offered only for the
        // "set_missing_payment_method" action. Dismiss and cancel are refused while busy is set.
        AlertDialog({ if (!busy) payment = null }, confirmButton = { TextButton({ scope.launch { OperationManager.run("analytics", scope) { cache.clear(bearer); savePayment(busyState, context, cache, branch, paymentState, api, bearer, periodState, dateFromState, dateToState, dataState, status, id, action, method) }; payment = null } }, enabled = !busy && method.isNotBlank()) { Text("Внести") } }, dismissButton = { TextButton({ payment = null }, enabled = !busy) { Text("Отмена") } }, title = { Text("Оплата") }, text = { Column { Text("Заявка №$id"); val options = listOf("cash" to "Наличные", "kaspi" to "Kaspi", "card" to "Банковская карта") + if (action == "set_missing_payment_method") listOf("bank" to "Перечисление") else emptyList(); Picker("Способ", options.firstOrNull { it.first == method }?.second ?: "Выберите", options, { method = it }); if (action == "set_missing_payment_method") Note("Сумма и дата оплаты не изменятся.") } })
    }
}

/**
 * The screen's loader. Cache key is "analytics_" plus the period, scoped to branch, with a maximum
 * age of 15 × 60 × 1000 = 900000 ms; "custom" never reads the cache.
 */
internal suspend fun load(
    api: MobileApi,
    bearer: String,
    branch: Long,
    busy: MutableState<Boolean>,
    period: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    cache: NativeCache,
    data: MutableState<JsonObject?>,
    error: MutableState<String>,
) {
    data.value = null
    error.value = ""
    busy.value = true
    // The let block returns Unit, so a non-null result marks a cache hit.
    val cachedOk = if (period.value != "custom") cache.load(bearer, "analytics_${period.value}", 15 * 60 * 1000L, branch)?.let {
        data.value = it
        busy.value = false
    } != null else false
    if (!cachedOk) runCatching {
        // For "custom" the dates go to the server as date_from and date_to.
        val query = if (period.value == "custom") mapOf("period" to "custom", "date_from" to dateFrom.value, "date_to" to dateTo.value) else mapOf("period" to period.value)
        val fresh = withContext(Dispatchers.IO) { api.nativeScreen(bearer, branch, "analytics", query) }
        data.value = fresh
        // Only the fixed periods are saved, so custom ranges are fetched again every time.
        if (period.value != "custom") cache.save(bearer, "analytics_${period.value}", fresh, branch)
    }.onFailure { if (it !is CancellationException) error.value = it.message ?: it.toString() }
    busy.value = false
}
