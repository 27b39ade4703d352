/*
 * Shows sales analytics for one branch from a single server screen, with its own filters for
 * period, custom date range, operation source and page. Any change to a filter, the session, the
 * branch, the refresh or retry key restarts the LaunchedEffect, which fetches the "erp-sales"
 * screen and stores either the JSON body or an error message. Everything below the filters is
 * drawn from that stored body through the s-helpers, which turn missing or null fields into empty
 * values instead of failing. The compact flag trims every list and hides the controls that change
 * the query. The date dialog at the end edits the same from/to state that the request reads.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.MobileApi

/**
 * Returns the child object, or a new empty JsonObject when the key is missing or holds a
 * non-object, so chained reads never see null.
 */
private fun sObject(obj: JsonObject, key: String): JsonObject =
    obj.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

/**
 * Missing keys and JSON null both give "", and numbers and booleans come back as their text form.
 */
private fun sText(obj: JsonObject, key: String): String {
    val v = obj.get(key) ?: return ""
    if (v.isJsonNull) return ""
    return v.asString
}

/**
 * Missing keys and JSON null both read as 0.0, so totals and counts fall back to zero.
 */
private fun sNumber(obj: JsonObject, key: String): Double {
    val v = obj.get(key) ?: return 0.0
    if (v.isJsonNull) return 0.0
    return v.asDouble
}

/**
 * Anything that is not an array gives an empty list, and array elements that are not objects are
 * dropped.
 */
private fun sRows(obj: JsonObject, key: String): List<JsonObject> {
    val v = obj.get(key) ?: return emptyList()
    if (!v.isJsonArray) return emptyList()
    return v.asJsonArray.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
}

/**
 * Formats with Russian grouping and at most two fraction digits, then appends the tenge sign; for
 * example 1234.5 prints as 1 234,5 ₸ with a space-like separator.
 */
private fun salesMoney(value: Double) =
    NumberFormat.getNumberInstance(Locale("ru")).apply {
        maximumFractionDigits = 2
    }.format(value) + " ₸"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeSalesAnalytics(
    api: MobileApi,
    bearer: String,
    branch: Long,
    refreshKey: Long,
    page: Int = 0,
    compact: Boolean = false,
    filterState: SalesFilterState? = null,
    onShowAll: () -> Unit = {}
) {
    // When the caller passes filterState, the period and dates live there and the caller sees
    // every change; otherwise a local state is created and reset whenever bearer or refreshKey
    // changes.
    val state = filterState ?: remember(bearer, refreshKey) { SalesFilterState() }
    // These delegates read and write the shared state directly, so the chips and the date dialog
    // update whichever state object is in use.
    var period by state.period
    var from by state.from
    var to by state.to
    var operationFilter by remember(bearer, refreshKey) { mutableStateOf("all") }
    // Pages are 1-based, and every filter change below resets this to 1.
    var currentPage by remember(bearer, refreshKey) { mutableIntStateOf(1) }
    // Bumped by the retry button to restart loading
    var reloadKey by remember { mutableIntStateOf(0) }
    // These are not keyed on bearer or refreshKey, so they carry over between reloads until the
    // effect overwrites them.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Keyed on bearer and refreshKey, so it is cleared on those changes; for other filter changes
    // the old body stays on screen while the new one loads.
    var data by remember(bearer, refreshKey) { mutableStateOf<JsonObject?>(null) }
    // Null means no dialog; "from" or "to" names the date being picked.
    var pickingField by remember { mutableStateOf<String?>(null) }

    // A change to any key cancels the running load and starts a new one. The page parameter is
    // only a key and is not sent in the query, so changing it simply reloads.
    LaunchedEffect(
        bearer,
        branch,
        refreshKey,
        period,
        from,
        to,
        operationFilter,
        currentPage,
        page,
        reloadKey
    ) {
        // Clears the old message so the error panel disappears while a retry is in flight.
        loading = true
        error = ""
        try {
            // from and to are sent as ISO LocalDate text on every request, even when the period is
            // not CUSTOM.
            val body = api.nativeScreen(
                bearer,
                branch,
                "erp-sales",
                mapOf(
                    "page" to currentPage.toString(),
                    "period" to period.value,
                    "from" to from.toString(),
                    "to" to to.toString(),
                    "operation" to operationFilter,
                ),
            )
            // A refusal or "offline": true counts as failure. The message comes from the body's
            // "error" first, then the fixed fallback.
            if (body.get("offline")?.asBoolean == true) {
                error = body.get("error")?.takeUnless { it.isJsonNull }?.asString ?: "Аналитика продаж недоступна."
                data = null
            } else {
                data = body
            }
        } catch (cancel: CancellationException) {
            // Rethrown so that an effect cancelled by a key change is not reported as a load
            // error; the next run sets loading again.
            throw cancel
        } catch (failure: Exception) {
            // Uses the same fallback text as the offline reply, and drops the body so no stale
            // numbers remain.
            error = serverError(failure, "Аналитика продаж недоступна.")
            data = null
        }
        // Reached after both success and failure, but not after cancellation.
        loading = false
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Аналитика продаж NaRa",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Chip order follows the enum order. Choosing a period also resets the page so the new
            // range starts at its first page.
            SalesAnalyticsPeriod.entries.forEach { value ->
                FilterChip(
                    selected = period == value,
                    onClick = {
                        period = value
                        currentPage = 1
                    },
                    label = {
                        Text(
                            when (value) {
                                SalesAnalyticsPeriod.DAY -> "День"
                                SalesAnalyticsPeriod.WEEK -> "Неделя"
                                SalesAnalyticsPeriod.MONTH -> "Месяц"
                                SalesAnalyticsPeriod.YEAR -> "Год"
                                SalesAnalyticsPeriod.CUSTOM -> "Период"
                            }
                        )
                    }
                )
            }
        }
        // The date buttons appear only for CUSTOM, but from and to are kept and sent for every
        // period.
        if (period == SalesAnalyticsPeriod.CUSTOM) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickingField = "from" }, modifier = Modifier.weight(1f)) {
                    Text("С ${from.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}")
                }
                OutlinedButton(onClick = { pickingField = "to" }, modifier = Modifier.weight(1f)) {
                    Text("По ${to.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}")
                }
            }
            // This only warns. The inverted range is still sent to the server.
            if (to < from) {
                Text(
                    "Дата окончания должна быть не раньше даты начала.",
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The retry button bumps reloadKey, which is one of the effect keys, so it repeats the
        // request with unchanged filters.
        if (error.isNotBlank()) {
            SalesPanel {
                Text(error, color = MaterialTheme.colorScheme.error)
                OutlinedButton(
                    onClick = { reloadKey++ },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Повторить")
                }
            }
        }
        // A local copy allows the smart cast to non-null for the rest of the block.
        val analytics = data
        if (analytics != null) {
            // Missing sections become empty objects, so the totals show zeros instead of failing.
            val summary = sObject(analytics, "summary")
            // Inside this block, period means the JSON object, not the period filter state.
            val period = sObject(analytics, "period")
            val sources = sObject(analytics, "sources")
            val external = sObject(analytics, "external_sync")
            SalesPanel {
                Text(
                    "${sText(period, "from")} — ${sText(period, "to")}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                SalesTotals(summary)
            }
            // Each key is looked up both in "sources" for totals and in "external_sync" for sync
            // status.
            listOf(
                "academy" to "NaRa Academy · цифровые продукты",
                "shop" to "NaRa Shop · товары"
            ).forEach { (key, title) ->
                val source = sObject(sources, key)
                // A source with no sync entry gets an empty object, which gives 0/0 and the
                // no-sync text below.
                val sync = sObject(external, key)
                SalesPanel {
                    Text(title, fontWeight = FontWeight.Bold)
                    SalesTotals(source)
                    // Prefers the aggregated "stores_ok_total", then "ok", then 0.
                    val storesAvailable =
                        sync.get("stores_ok_total")?.asInt ?: sync.get("ok")?.asInt ?: 0
                    // Without "total_stores", a sync object that has "ok" counts as one store; for
                    // example {"ok": 1} prints 1/1 for both stores and sales.
                    val storesTotal =
                        sync.get("total_stores")?.asInt ?: if (sync.has("ok")) 1 else 0
                    val salesAvailable =
                        sync.get("sales_ok_total")?.asInt ?: sync.get("ok")?.asInt ?: 0
                    // Turns an ISO timestamp into readable text. ".000Z" is replaced before the
                    // bare "Z" so whole-second values lose their milliseconds, and any other "Z"
                    // still becomes " UTC". Missing, null or blank values show the fallback text.
                    val lastSync = sync.get("last_sync_at")
                        ?.takeIf { !it.isJsonNull }
                        ?.asString
                        ?.takeIf { it.isNotBlank() }
                        ?.replace("T", " ")
                        ?.replace(".000Z", " UTC")
                        ?.replace("Z", " UTC")
                        ?: "нет успешной синхронизации"
                    Text(
                        "Внешние данные: магазинов $storesAvailable/$storesTotal, продажи $salesAvailable/$storesTotal.",
                    )
                    // Keeps every store whose "ok" is false or missing, so stores with unknown
                    // status are counted as needing checks.
                    val storeIssues = sRows(sync, "stores")
                        .filterNot { it.get("ok")?.asBoolean == true }
                    Text(
                        "Последняя синхронизация: $lastSync",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (storeIssues.isNotEmpty()) {
                        Text(
                            "Нужна проверка магазинов: ${storeIssues.size}",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // Compact mode lists at most 2 leaders, full mode at most 5.
                    val topItems = sRows(source, "top_items").take(if (compact) 2 else 5)
                    if (topItems.isNotEmpty()) {
                        Text(
                            "Лидеры по продажи:",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        topItems.forEach {
                            Text(
                                "• ${sText(it, "name")} — ${sText(it, "quantity")} шт.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Applies this source as the operation filter and returns to page 1, which
                    // reloads the operations list.
                    if (!compact) {
                        TextButton(onClick = {
                            operationFilter = key
                            currentPage = 1
                        }) {
                            Text("Показать операции")
                        }
                    }
                }
            }
            SalesPanel {
                Text("Период", fontWeight = FontWeight.Bold)
                Text("${sText(sObject(analytics, "period"), "from")} — ${sText(sObject(analytics, "period"), "to")}")
            }
            // Rows are grouped by date prefix. With more than 31 rows only the year-month prefix
            // is kept, so days merge into months; otherwise each full date stays its own bucket.
            // The "total" values are summed per bucket, in the order the buckets first appear.
            val daily = sRows(analytics, "daily")
            val dailyByBucket = daily.groupBy {
                sText(it, "date").take(if (daily.size > 31) 7 else 10)
            }
                .map { (date, rows) -> date to rows.sumOf { row -> sNumber(row, "total") } }
            if (dailyByBucket.isNotEmpty()) {
                SalesPanel {
                    Text("Изменение общей выручки", fontWeight = FontWeight.Bold)
                    // Here dailyByBucket.size is the number of month buckets, since this branch
                    // only runs when rows were cut to year-month.
                    if (daily.size > 31) {
                        Text(
                            "Для периода ${dailyByBucket.size} месяцев показаны агрегированные значения. Точные дневные серии данных M1 еще не заполнены.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The list is known to be non-empty here, so maxBy cannot fail. The floor of
                    // 1.0 avoids dividing by zero when every total is zero or negative.
                    val max = dailyByBucket.maxBy { it.second }.second.coerceAtLeast(1.0)
                    Row(
                        Modifier.fillMaxWidth().height(112.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // Only the last 14 or 90 buckets are drawn, but max comes from all
                        // buckets, so the bars are scaled against the whole period.
                        dailyByBucket.takeLast(if (compact) 14 else 90).forEach { entry ->
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                // Heights run from 8dp to 96dp; with max 100 a bucket of 50 gets 8
                                // + 44 = 52dp and the largest gets 96dp.
                                Box(
                                    Modifier
                                        .padding(horizontal = 1.dp)
                                        .fillMaxWidth()
                                        .height((8 + (entry.second / max * 88)).dp)
                                        .background(
                                            MaterialTheme.colorScheme.primary.copy(alpha = .72f),
                                            RoundedCornerShape(6.dp)
                                        )
                                )
                            }
                        }
                    }
                }
            }
            // The operation filter chips exist only in full mode. Picking one resets to page 1 and
            // reloads.
            if (!compact) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    listOf(
                        "all" to "Все операции",
                        "academy" to "Academy",
                        "shop" to "Shop"
                    ).forEach { (value, title) ->
                        FilterChip(
                            selected = operationFilter == value,
                            onClick = {
                                operationFilter = value
                                currentPage = 1
                            },
                            label = { Text(title) }
                        )
                    }
                }
            }
            Text("Операции", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The message appears only when the "operations" array is missing, empty or has no
            // object rows.
            if (sRows(analytics, "operations").isEmpty()) Text("За этот период операций нет.")
            // Compact mode shows 3 rows, full mode up to 50 of the page the server returned.
            sRows(analytics, "operations").take(if (compact) 3 else 50).forEach { row ->
                SalesPanel {
                    // Only "purchase" rows use the product name; every other type gets the fixed
                    // receipt label.
                    val title =
                        if (sText(row, "type") == "purchase") sText(row, "product_name") else "Поступление"
                    Text(title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A blank sale id falls back to the receipt id.
                    Text(sText(row, "product_sale_id").ifBlank { sText(row, "receipt_id") })
                    Text(
                        "${if (sText(row, "type") == "purchase") "Покупка" else "Поступление"} · ${sText(row, "date").replace("T", " ")}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Zero and positive amounts get a "+" and green; negatives rely on the
                    // formatter's own minus sign and get red.
                    Text(
                        (if (sNumber(row, "net") >= 0) "+" else "") + salesMoney(sNumber(row, "net")),
                        color = if (sNumber(row, "net") >= 0) Color(0xFF087443) else Color(0xFFB42318),
                        fontWeight = FontWeight.Bold
                    )
                    // Shown only for positive debits, with the minus added here.
                    if (sNumber(row, "debits") > 0) {
                        Text(
                            "Списания/коррекции: −${salesMoney(sNumber(row, "debits"))}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Only a literal JSON true counts as known, so a missing flag shows the
                    // missing-commission note. A known commission of zero shows nothing.
                    val commissionKnown = row.get("commission_known")?.asBoolean == true
                    val operationCommission = sNumber(row, "commission")
                    if (commissionKnown && operationCommission > 0) {
                        Text(
                            "Комиссия: −${salesMoney(operationCommission)} · поступило: ${salesMoney(sNumber(row, "credits"))}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (!commissionKnown) {
                        Text(
                            "Данные о комиссии отсутствуют: фактическая выручка доступна, полная сумма не подтверждается.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The external block needs both source "external" and an object in
                    // "external_sale"; any other row in full mode falls to the fixed label at the
                    // end.
                    val externalSale = row.get("external_sale")?.takeIf { it.isJsonObject }?.asJsonObject
                    if (sText(row, "source") == "external" && externalSale != null) {
                        // Compact mode fits store, item and quantity into one line.
                        if (compact) {
                            Text(
                                "Магазин: ${sText(externalSale, "store_name")} · ${sText(externalSale, "item_name")} × ${sText(externalSale, "quantity")}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            Text(
                                "Магазин: ${sText(externalSale, "store_name")}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                "Товар: ${sText(externalSale, "item_name")}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                "Количество: ${sText(externalSale, "quantity")} · Сумма магазина: ${salesMoney(sNumber(externalSale, "total"))}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The commission line appears only when it is positive.
                            val externalCommission = sNumber(externalSale, "commission")
                            if (externalCommission > 0) {
                                Text(
                                    "Комиссия: ${salesMoney(externalCommission)} (${sText(externalSale, "commission_percent")}%)",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Text(
                                "Общая операция",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    } else if (!compact) {
                        // Reached for full-mode rows without external sale details.
                        Text(
                            "Цифровые продукты Academy",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // Compact mode replaces paging with a button that hands control to the caller through
            // onShowAll.
            if (compact) {
                OutlinedButton(onClick = onShowAll, modifier = Modifier.fillMaxWidth()) {
                    Text("Показать все продажи")
                }
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Disabled on the first page and while loading, so rapid taps cannot push the
                    // page below 1 or skip ahead during a load.
                    TextButton(
                        onClick = { currentPage-- },
                        enabled = currentPage > 1 && !loading
                    ) {
                        Text("Назад")
                    }
                    // Page number and total come from the response, not from currentPage.
                    Text("Страница ${sNumber(analytics, "page").toInt()} · ${sNumber(analytics, "total").toInt()} операций")
                    // Read through sText, so both a JSON boolean true and the string "true" enable
                    // the button.
                    TextButton(
                        onClick = { currentPage++ },
                        enabled = sText(analytics, "has_more") == "true" && !loading
                    ) {
                        Text("Вперед")
                    }
                }
            }
            Text(
                "По проведённым операциям ERP. Обмен с магазинами обновляется кнопкой Shop + Academy; продажи повторно не зачисляются.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // The dialog is shown whenever pickingField is set, and every way of closing it clears the
    // field.
    val picker = pickingField
    if (picker != null) {
        // The date is turned into UTC-midnight millis, which is what the picker state expects, and
        // is read back in UTC below so the same calendar day comes out.
        val initial = if (picker == "from") from else to
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = initial.atStartOfDay().toInstant(ZoneOffset.UTC)
                .toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { pickingField = null },
            confirmButton = {
                TextButton(onClick = {
                    val selected = pickerState.selectedDateMillis
                    if (selected != null) {
                        val newDate = Instant.ofEpochMilli(selected).atZone(ZoneOffset.UTC)
                            .toLocalDate()
                        if (picker == "from") from = newDate else to = newDate
                        // If the new date crosses the other end, that end is moved to the same
                        // date. For example, with to on the 5th, picking from as the 10th makes
                        // both the 10th.
                        if (from > to) {
                            if (picker == "from") to = newDate else from = newDate
                        }
                        // Resetting the page and changing from or to both restart the effect, so
                        // one load covers the new range.
                        currentPage = 1
                    }
                    pickingField = null
                }) { Text("Выбрать") }
            },
            dismissButton = {
                TextButton(onClick = { pickingField = null }) { Text("Отмена") }
            }
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Draws the totals block shared by the summary and each source. When "unknown_commissions" is
 * above zero, the gross sum is replaced by a placeholder, the commission label switches to the
 * confirmed-only wording, and a count of receipts without commission is added.
 */
@Composable
private fun SalesTotals(node: JsonObject) {
    val unknown = sNumber(node, "unknown_commissions").toInt()
    val commission = sNumber(node, "known_commission")
    val debits = sNumber(node, "debits")
    Text("Продажи до комиссии", style = MaterialTheme.typography.bodyMedium)
    Text(
        if (unknown == 0) salesMoney(sNumber(node, "known_gross")) else "Нет полной суммы",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold
    )
    SalesAmountRow(
        if (unknown == 0) "Комиссия" else "Подтверждённая комиссия",
        if (commission > 0) "−${salesMoney(commission)}" else salesMoney(commission)
    )
    if (unknown > 0) {
        Text(
            "Поступлений без данных о комиссии: $unknown",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Shown only when debits are positive.
    if (debits > 0) SalesAmountRow("Списания и корректировки", "−${salesMoney(debits)}")
    HorizontalDivider()
    // The third argument makes the net row's label bold as well as its value.
    SalesAmountRow("Чистая выручка", salesMoney(sNumber(node, "net")), true)
    Text("Поступлений: ${sNumber(node, "receipts").toInt()}", style = MaterialTheme.typography.bodySmall)
}

/**
 * The label takes the remaining width through weight, which keeps the bold value against the end
 * of the row.
 */
@Composable
private fun SalesAmountRow(label: String, value: String, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(1f), fontWeight = if (strong) FontWeight.Bold else null)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * Full-width outlined card with rounded corners and 16dp padding that stacks its content in a
 * Column; every section of the screen is wrapped in it.
 */
@Composable
private fun SalesPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}
