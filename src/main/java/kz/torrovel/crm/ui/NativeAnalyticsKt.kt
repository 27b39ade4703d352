/*
 * Renders the analytics screen for one branch: period chips, an income/expense/balance summary,
 * and a list of bad-debt orders that open a payment dialog. Data comes from the local load
 * function, which serves the "today" and "month" periods from a 15-minute cache when it can and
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
private fun analyticsNumber(value: String, scale: Int = 0): String = runCatching {
    val number = BigDecimal(value.ifBlank { "0" })
        .setScale(scale, RoundingMode.HALF_UP)
        .stripTrailingZeros()
    NumberFormat.getNumberInstance(Locale("ru")).format(number)
}.getOrDefault("0")

/**
 * Uses the default scale 0, so amounts are whole tenge: "1500.4" gives "1 500 ₸".
 */
private fun analyticsMoney(v: String) = analyticsNumber(v) + " ₸"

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
    var period by remember { mutableStateOf("today") }
    // Dates are ISO strings that default to today and are placed in the query exactly as typed.
    var dateFrom by remember { mutableStateOf(LocalDate.now().toString()) }
    var dateTo by remember { mutableStateOf(dateFrom) }
    // Loaded data is dropped when the branch changes.
    var data by remember(branch) { mutableStateOf<JsonObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the order_id and action of the tapped bad debt; a non-null value shows the payment
    // dialog.
    var payment by remember { mutableStateOf<Pair<String, String>?>(null) }
    suspend fun load() {
        data = null
        error = ""
        busy = true
        // Cache key is "analytics_" plus the period, scoped to branch, with a maximum age of 15 ×
        // 60 × 1000 = 900000 ms. The let block returns Unit, so a non-null result marks a cache
        // hit; "custom" never reads the cache.
        val cachedOk = if (period != "custom") cache.load(bearer, "analytics_$period", 15 * 60 * 1000L, branch)?.let {
            data = it
            busy = false
        } != null else false
        if (!cachedOk) runCatching {
            // For "custom" the dates are appended to the period argument as extra query
            // parameters, giving "custom&date_from=<from>&date_to=<to>".
            val fresh = withContext(Dispatchers.IO) { api.mobileAnalytics(bearer, if (period == "custom") "custom&date_from=$dateFrom&date_to=$dateTo" else period) }
            data = fresh
            // Only the fixed periods are saved, so custom ranges are fetched again every time.
            if (period != "custom") cache.save(bearer, "analytics_$period", fresh, branch)
        }.onFailure { error = it.message ?: it.toString() }
        busy = false
    }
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
        if (busy) item { NativeLoading("Загружаем аналитику...") }
        else if (error.isNotEmpty()) item { NativeError(error) { scope.launch { OperationManager.run("analytics", scope) { load() } } } }
        // Everything below, including the period chips, renders only when data is loaded.
        data?.let { root ->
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
            item {
                // If summary is absent, each line falls back to "0" and shows "0 ₸".
                val summary = root["summary"]?.asJsonObjectOrNull()
                NativeCard {
                    Text(root["period_label"].asStringValue("Период"), style = MaterialTheme.typography.titleMedium)
                    DetailLine("Приход", analyticsNumber(summary?.decimalValue("income_total") ?: "0", 2) + " ₸", true)
                    DetailLine("Расход", analyticsNumber(summary?.decimalValue("expense_entered_total") ?: "0", 2) + " ₸", true)
                    DetailLine("Сальдо", analyticsNumber(summary?.decimalValue("expense_net") ?: "0", 2) + " ₸", true)
                }
            }
            item {
                NativeCard {
                    Text("Удержания мастеров", style = MaterialTheme.typography.titleMedium)
                    TextButton({ onFinance(0) }) { Text("Открыть финансовый модуль") }
                }
            }
            // Entries that are not JSON objects are skipped.
            root.array("bad_debts").forEach { x ->
                val j = x.asJsonObjectOrNull() ?: return@forEach
                // Tapping opens payment only when order_id is a number, so entries without a
                // numeric id do nothing.
                item { NativeCard(onClick = { if (j["order_id"].isNumber()) payment = j["order_id"].asStringValue() to j["action"].asStringValue() }) {
                    Text("#${j["order_id"]?.asStringValue("-")}  ${j["title"]?.asStringValue("Заказ")}", style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(j["subtitle"].asStringValue(), style = MaterialTheme.typography.bodySmall)
                    Text(analyticsMoney(j.decimalValue("amount")), color = MaterialTheme.colorScheme.error)
                } }
            }
        }
    }
    payment?.let { (id, action) ->
        var method by remember(id, action) { mutableStateOf("") }
        // Confirm needs a chosen method. "bank" is offered only for the
        // "set_missing_payment_method" action. Dismiss and cancel are refused while busy is set.
        AlertDialog({ if (!busy) payment = null }, confirmButton = { TextButton({ scope.launch { OperationManager.run("analytics", scope) { confirmBadDebt(api, bearer, id, action, method, context, cache) }; payment = null } }, enabled = !busy && method.isNotBlank()) { Text("Внести") } }, dismissButton = { TextButton({ payment = null }, enabled = !busy) { Text("Отмена") } }, title = { Text("Оплата") }, text = { Column { Text("Заявка №$id"); val options = listOf("cash" to "Наличные", "kaspi" to "Kaspi", "card" to "Банковская карта") + if (action == "set_missing_payment_method") listOf("bank" to "Перечисление") else emptyList(); Picker("Способ", options.firstOrNull { it.first == method }?.second ?: "Выберите", options, { method = it }); if (action == "set_missing_payment_method") Note("Сумма и дата оплаты не изменятся.") } })
    }
}
