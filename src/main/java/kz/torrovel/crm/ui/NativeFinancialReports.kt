/*
 * Shows a branch's period financial report or its company settlements screen in Compose, backed by
 * an offline cache bound to the session and by the MobileApi screen endpoint.
 * NativeFinancialReports keeps all UI state in MutableState holders and passes them into suspend
 * helpers. nativeFinancialReportsLoad first shows the cached copy for the current query, then
 * replaces it with a fresh server response and stores that. nativeFinancialReportsSave records a
 * company operation in the cache's journal under the entity "company:<id>" and flushes the outbox;
 * a polling effect on the screen watches that same entity until the entry is resolved.
 * nativeFinancialReportsExport downloads a PDF or XLSX into the cache directory and passes it to a
 * share chooser through FileProvider, and a load must create the cache before any operation can be
 * saved.
 */
package kz.torrovel.crm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeJournalEntry
import kz.torrovel.crm.data.NativeJournalSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import android.content.Context
import java.util.concurrent.CancellationException
import kz.torrovel.crm.data.SessionStore
import retrofit2.HttpException
import kz.torrovel.crm.data.NativeOutboxSync
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Formats an amount with ru-locale digits plus the tenge sign. With minor = true the value is read
 * as hundredths, so "12345" becomes 123.45 and prints with a comma decimal. The default
 * NumberFormat keeps at most three fraction digits and drops trailing zeros, so minor "150000"
 * (1500.00) prints as 1 500 with the locale's grouping separator. Any text BigDecimal cannot parse
 * yields "0 ₸" instead of an exception.
 */
internal fun financeMoney(value: String, minor: Boolean = false) = runCatching {
    val number = if (minor) BigDecimal(value).movePointLeft(2) else BigDecimal(value)
    "${NumberFormat.getNumberInstance(Locale("ru")).format(number)} ₸"
}.getOrDefault("0 ₸")

/**
 * Maps a payment method code to its Russian label. Codes outside the five known ones are returned
 * unchanged, so a server code such as "qr" shows as "qr".
 */
private fun methodLabel(value: String) = mapOf(
    "cash" to "Наличные",
    "card" to "POS-терминал",
    "kaspi" to "Kaspi",
    "bank" to "Перечисление",
    "unknown" to "Способ не указан"
)[value] ?: value

/**
 * Renders the period report when companies is false and the company settlements screen when it is
 * true. screen names the server endpoint and also prefixes the cache key. In company mode,
 * company.value "0" means no company is chosen, and back navigation returns there before leaving.
 */
@Composable
fun NativeFinancialReports(
    api: MobileApi,
    bearer: String,
    branch: Long,
    companies: Boolean,
    companyId: String = "0",
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val screen = if (companies) "finance-companies" else "finance-report"
    // Company mode starts on the month-to-date period and the plain report on today. from defaults
    // to the first of the current month and to defaults to today, both as ISO yyyy-MM-dd text.
    val period = remember { mutableStateOf(if (companies) "month" else "today") }
    val from = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    val to = remember { mutableStateOf(LocalDate.now().toString()) }
    // Keyed on branch and companyId, so a new branch or a new initial company discards the
    // selection made on this screen.
    val company = remember(branch, companyId) { mutableStateOf(companyId) }
    val report = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    // busy is shared by the load, save and export helpers; each one sets it on entry and clears it
    // in a finally block.
    val busy = remember { mutableStateOf(false) }
    val memo = remember { mutableMapOf<String, String>() }
    // cached and owner are keyed on branch: switching branch drops them, and the next load
    // restores a cache named for the new branch.
    val cached = remember(branch) { mutableStateOf<NativeCache?>(null) }
    val owner = remember(branch) { mutableStateOf("") }
    // Keyed on company.value, so the pending flag starts false for each company until the polling
    // effect reads that company's journal.
    val pending = remember(company.value) { mutableStateOf(false) }
    // A non-null reverse opens the reversal dialog at the bottom of this composable; a non-null
    // media opens the private photo viewer in the same way.
    val reverse = remember { mutableStateOf<JsonObject?>(null) }
    val media = remember { mutableStateOf<PrivateMedia?>(null) }
    // Read here so that both LaunchedEffects restart whenever the selected company changes.
    val companyKey = company.value

    // Loads on first composition and on every branch or company change. Changing the period or the
    // dates does not reload on its own; only the Показать button does.
    LaunchedEffect(branch, companyKey) {
        nativeFinancialReportsLoad(screen, api, bearer, branch, busy, error, cached, context, owner, period, from, to, company, report)
    }

    // Polls the offline journal so the screen shows whether the company's queued operation was accepted or rejected.
    LaunchedEffect(cached.value, companyKey) {
        // There is nothing to poll until a load has created the cache; the effect restarts once
        // cached.value is set.
        val current = cached.value ?: return@LaunchedEffect
        var wasPending = false
        // Runs until the effect is cancelled by a key change or by leaving the screen; each
        // withContext and delay call is a point where cancellation can take effect.
        while (true) {
            val snapshot: NativeJournalSnapshot = withContext(Dispatchers.IO) { nativeFinancialReportsSnapshot(current, branch, owner) }
            // Matches the entity string that nativeFinancialReportsSave writes ("company:" plus
            // the id) and takes the newest entry for that company.
            val journal: NativeJournalEntry? = snapshot.entries.lastOrNull { it.journal.entity == "company:${company.value}" }
            val state = journal?.state
            pending.value = state == "pending"
            // Reacts only to a transition seen across two polls: if one poll saw "pending" and the
            // next sees "accepted", the report is reloaded. The confirmation is set after the
            // reload because the load clears the error text when it starts. An entry that is
            // already accepted on the first poll triggers nothing.
            if (wasPending && state == "accepted") {
                nativeFinancialReportsLoad(screen, api, bearer, branch, busy, error, cached, context, owner, period, from, to, company, report)
                error.value = "Подтверждено сервером"
            }
            // journal cannot be null here because state was read from it. The server's reason for
            // that entry id is shown, or empty text if no reason was stored.
            if (wasPending && state == "rejected") error.value = snapshot.errors[journal!!.journal.id].orEmpty()
            // Remembers this poll's pending state so the next iteration can detect the transition.
            wasPending = pending.value
            delay(2_000)
        }
    }

    // Intercepts system back only while a company is chosen, and returns to the list; in every
    // other case this handler is disabled.
    BackHandler(enabled = companies && company.value != "0") { company.value = "0" }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.Start) {
        // Mirrors the BackHandler: the first press clears the chosen company, and a further press
        // calls onBack.
        TextButton({ if (companies && company.value != "0") company.value = "0" else onBack() }) { Text("Назад") }
        Heading(if (companies) "Компании · взаиморасчёты" else "Отчёт за период")
        // The label lookup uses first, which throws if period.value is not one of these five keys;
        // every value the picker sets comes from the same list.
        Picker("Период", listOf("today" to "Сегодня", "yesterday" to "Вчера", "week" to "Последние 7 дней", "month" to "С начала месяца", "custom" to "Период").first { it.first == period.value }.second, listOf("today" to "Сегодня", "yesterday" to "Вчера", "week" to "Последние 7 дней", "month" to "С начала месяца", "custom" to "Период")) { period.value = it }
        Field("С · ГГГГ-ММ-ДД", from.value) { from.value = it }
        Field("По · ГГГГ-ММ-ДД", to.value) { to.value = it }
        // Reloads with the current period, dates and company; disabled while a load, save or
        // export holds busy.
        Button({ scope.launch { nativeFinancialReportsLoad(screen, api, bearer, branch, busy, error, cached, context, owner, period, from, to, company, report) } }, enabled = !busy.value) { Text("Показать") }
        if (!companies) Row {
            TextButton({ scope.launch { nativeFinancialReportsExportXlsx(context, busy, error, period, from, to, company, api, bearer, branch, screen) } }, enabled = !busy.value) { Text("Excel") }
            TextButton({ scope.launch { nativeFinancialReportsExportPdf(context, busy, error, period, from, to, company, api, bearer, branch, screen) } }, enabled = !busy.value) { Text("PDF") }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Note(error.value)
        // Shown while the company's journal entry is pending; the Сохранить button is disabled in
        // the same state.
        if (pending.value) Note("Операция ожидает отправки. Повторно сохранять не нужно.")
        report.value?.let { result ->
            Note("${result.text("from")} — ${result.text("to")} (конец не включается)")
            if (companies) {
                Note("Выбрана текущая мойка. Отрицательный остаток означает аванс компании.")
                rows(result, "rows").forEach { row ->
                    Panel {
                        // Choosing a row sets company.value, which restarts both LaunchedEffects
                        // and loads that company's details.
                        TextButton({ company.value = row.text("id") }) { Text(row.text("name"), fontWeight = FontWeight.Bold) }
                        CompanyAmounts(row)
                    }
                }
                // The details block appears only when the server returns a selected JSON object,
                // so a list response with no selection skips it.
                result.get("selected")?.takeIf { it.isJsonObject }?.asJsonObject?.let { selected ->
                    Heading(selected.text("name"))
                    // The balance comes from current_debt_minor in hundredths. For example, -5000
                    // picks Переплата компании and shows the absolute value, 50 ₸. Unparsable text
                    // counts as zero and gives Счёт закрыт.
                    val balance = runCatching { BigDecimal(result.text("current_debt_minor")) }.getOrDefault(BigDecimal.ZERO)
                    val label = when {
                        balance > BigDecimal.ZERO -> "Долг компании"
                        balance < BigDecimal.ZERO -> "Переплата компании"
                        else -> "Счёт закрыт"
                    }
                    Panel { Text(label, fontWeight = FontWeight.Bold); Text(financeMoney(balance.abs().toPlainString(), true)) }
                    Button({ scope.launch { nativeFinancialReportsExportPdf(context, busy, error, period, from, to, company, api, bearer, branch, screen) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Акт сверки") }
                    // The invoice export forwarder (nativeFinancialReportsExportInvoice) is reached from here.
                    Button({ scope.launch { nativeFinancialReportsExportInvoice(context, busy, error, period, from, to, company, api, bearer, branch, screen) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Счёт компании") }
                    // The payment form appears only when the server sends can_manage as the text
                    // "true".
                    if (result.text("can_manage") == "true") {
                        val kind = remember(company.value) { mutableStateOf("company_payment") }
                        // Pre-fills the outstanding debt in major units: 12345 becomes "123.45",
                        // an overpayment is clamped to "0.00", and unreadable text also gives
                        // "0.00". It is also keyed on result, so each fresh report resets the
                        // amount.
                        val amount = remember(company.value, result) {
                            mutableStateOf(runCatching { BigDecimal(result.text("current_debt_minor")).max(BigDecimal.ZERO).movePointLeft(2).toPlainString() }.getOrDefault("0.00"))
                        }
                        // Not keyed on company, so the chosen method carries over when another
                        // company is selected.
                        val method = remember { mutableStateOf("bank") }
                        val comment = remember(company.value) { mutableStateOf("") }
                        // Defaults to the current local time in the same pattern that the field
                        // label asks for.
                        val whenAt = remember(company.value) { mutableStateOf(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))) }
                        Panel {
                            Heading("Внести оплату / начальный долг")
                            // The opening-debt option is offered only when the server sends owner
                            // as "true"; the Picker's first lookup needs kind.value to stay inside
                            // this list.
                            val kinds = listOf("company_payment" to "Оплата компании") + if (result.text("owner") == "true") listOf("opening" to "Начальный долг") else emptyList()
                            Picker("Операция", kinds.first { it.first == kind.value }.second, kinds) { kind.value = it }
                            Field("Сумма", amount.value) { amount.value = it }
                            Field("Дата и время · ГГГГ-ММ-ДДTЧЧ:ММ", whenAt.value) { whenAt.value = it }
                            Picker("Способ", methodLabel(method.value), listOf("bank", "cash", "kaspi", "card").map { it to methodLabel(it) }) { method.value = it }
                            Field("Комментарий / номер платёжного документа", comment.value) { comment.value = it }
                            // Enabled only when nothing is busy, no operation for this company is
                            // pending and the comment is not blank, so a payment that is already
                            // queued cannot be saved a second time.
                            Button(
                                { scope.launch { recordFinancialEvent(kind, amount, method, whenAt, comment, busy, cached, branch, screen, owner, company, pending, error, reverse, context, api, bearer, period, from, to, report) } },
                                enabled = !busy.value && !pending.value && comment.value.isNotBlank()
                            ) { Text("Сохранить") }
                        }
                    }
                    Panel {
                        Heading("Обслуживание компании")
                        rows(result, "charges").forEach { charge ->
                            Text("${financeMoney(charge.text("amount"))} · ${charge.text("plate_number")}", fontWeight = FontWeight.Bold)
                            val car = listOf(charge.text("make_text"), charge.text("model_text")).filter { it.isNotBlank() }.joinToString(" ")
                            if (car.isNotBlank()) Text(car)
                            // Charges whose source is "tire" are labelled as tire fitting; every
                            // other source is labelled as a wash.
                            Text((if (charge.text("source") == "tire") "Шиномонтаж №" else "Мойка №") + charge.text("queue_id"))
                            // Falls back to accrued_at when arrived_at is blank.
                            Text("Заезд: ${charge.text("arrived_at").ifBlank { charge.text("accrued_at") }}")
                            if (charge.text("photo_id").isNotBlank()) {
                                Text("Фото зафиксировано: ${charge.text("photo_captured_at")}")
                                TextButton({
                                    // The photo request reuses the period query plus
                                    // export=company-photo and the photo id. The viewer opens at
                                    // the end of this composable once media is non-null.
                                    media.value = PrivateMedia(
                                        "finance-companies",
                                        query(period, from, to, company) + mapOf("export" to "company-photo", "photo_id" to charge.text("photo_id")),
                                        "Фото заезда · ${charge.text("plate_number")}"
                                    )
                                }) { Text("Открыть фото") }
                            } else if (charge.text("source") == "wash") {
                                // A missing photo is noted only for wash charges; other sources
                                // without a photo show nothing.
                                Note("Фотография заезда отсутствует.")
                            }
                            HorizontalDivider()
                        }
                    }
                    Panel { ReverseEventsSection(result, reverse, busy, pending) }
                }
            } else {
                // The plain report reads its figures from the nested report object, while its
                // companies panel reads from the top-level result.
                result.get("report")?.takeIf { it.isJsonObject }?.asJsonObject?.let { summary ->
                    Panel {
                        // The car count is the number of order rows, not a total sent by the
                        // server.
                        Text("Машин: ${rows(summary, "orders").size}")
                        listOf(
                            "work" to "Выполнено работ",
                            "received" to "Поступило по дате оплаты",
                            "discount" to "Скидки",
                            "salary_total" to "Начислено сотрудникам"
                        ).forEach { (key, label) -> Text("$label: ${financeMoney(summary.text(key))}") }
                    }
                    summary.get("reconciliation")?.takeIf { it.isJsonObject }?.asJsonObject?.let { reconciliation ->
                        Panel {
                            Heading("Сверка выполненных работ")
                            Note("Эти суммы относятся к работам выбранного периода, даже если их оплатили позже.")
                            listOf(
                                "work_paid" to "Оплачено по работам",
                                "work_paid_later" to "Оплачено позже периода",
                                "work_unpaid" to "Ожидает оплаты",
                                "work_company_due" to "Выставлено компаниям"
                            ).forEach { (key, label) -> Text("$label: ${financeMoney(reconciliation.text(key))}") }
                        }
                    }
                    summary.get("receipt_origins")?.takeIf { it.isJsonObject }?.asJsonObject?.let { origins ->
                        Panel {
                            Heading("Откуда поступили деньги")
                            Text("За работы периода: ${financeMoney(origins.text("period_work"))}")
                            Text("Погашение прежних долгов: ${financeMoney(origins.text("earlier_work"))}")
                            // These amounts are parsed as Double, and a zero or unreadable value
                            // hides the line. toString can produce exponent form such as 1.5E7,
                            // which BigDecimal inside financeMoney still parses.
                            val settlement = origins.text("company_settlement").toDoubleOrNull() ?: 0.0
                            if (settlement != 0.0) Text("Оплаты компаний: ${financeMoney(settlement.toString())}")
                            // advance and unlinked are added into one line; for example, 100.0 and
                            // 50.5 show as 150.5.
                            val advance = (origins.text("advance").toDoubleOrNull() ?: 0.0) + (origins.text("unlinked").toDoubleOrNull() ?: 0.0)
                            if (advance != 0.0) Text("Авансы / без привязки: ${financeMoney(advance.toString())}")
                        }
                    }
                    Panel {
                        Heading("Поступления по способам")
                        // Each entry is a method code paired with an amount string, listed in the
                        // JSON object's order.
                        summary.get("methods")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (key, value) ->
                            Text("${methodLabel(key)}: ${financeMoney(value.asString)}")
                        }
                    }
                    Panel {
                        Heading("Расходы")
                        // Only an explicit JSON null means the expense source is unavailable; a
                        // missing key falls through to the sum.
                        if (summary.get("expenses")?.isJsonNull == true) {
                            Note("Источник расходов недоступен. Сумма не определена.")
                        } else {
                            // Rows with unreadable amounts add 0, so "100.5" and "n/a" sum to
                            // 100.5; an empty list shows 0 ₸.
                            val total = rows(summary, "expenses").sumOf { it.text("amount").toDoubleOrNull() ?: 0.0 }
                            Text(financeMoney(total.toString()))
                            Note("Расходы включаются по дате отчётного дня, без почасового разделения.")
                        }
                    }
                    Panel {
                        Heading("Выполненные заявки")
                        rows(summary, "orders").forEach { order ->
                            Text("№${order.text("id")} · ${order.text("completed_at")}")
                            Text("${order.text("full_name")} · ${order.text("plate_number")}")
                            Text(financeMoney(order.text("amount")))
                            HorizontalDivider()
                        }
                    }
                    Panel {
                        Heading("Начисления исполнителям")
                        rows(summary, "salary").forEach { salary ->
                            Text("${salary.text("full_name")} · ${salary.text("service_name")}")
                            Text("${salary.text("performer_percent")}% / ${salary.text("share_percent")}% · ${financeMoney(salary.text("salary_amount"))}")
                            HorizontalDivider()
                        }
                    }
                    Panel {
                        Heading("Компании")
                        // These company rows come from the top-level result, not from the nested
                        // report object.
                        rows(result, "companies").forEach { row ->
                            Text(row.text("name"), fontWeight = FontWeight.Bold)
                            CompanyAmounts(row)
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
    // The reason field is keyed on the event, so each reversal starts empty. Tapping outside
    // closes the dialog only when nothing is busy.
    reverse.value?.let { event ->
        val reason = remember(event) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!busy.value) reverse.value = null },
            confirmButton = { ReverseSubmitButton(scope, cached, owner, branch, screen, company, pending, context, api, bearer, reason, reverse, busy, error, period, from, to, report) },
            dismissButton = { TextButton({ reverse.value = null }, enabled = !busy.value) { Text("Отмена") } },
            title = { Text("Сторнировать операцию") },
            text = { Field("Причина", reason.value) { reason.value = it } }
        )
    }
    // Copied into a local value so the null check smart-casts; closing the viewer clears media.
    val selected = media.value
    if (selected != null) NativePrivateMedia(api, bearer, branch, selected) { media.value = null }
}

// Small state readers and writers for the financial reports screen, plus a helper that builds the
// query map from the period, date range and company state.

private fun readPeriod(state: MutableState<String>): String = state.value
private fun readFrom(state: MutableState<String>): String = state.value
private fun readTo(state: MutableState<String>): String = state.value
private fun readCompanyId(state: MutableState<String>): String = state.value
private fun readResponse(state: MutableState<JsonObject>): JsonObject = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCache(state: MutableState<NativeCache?>): NativeCache? = state.value
private fun readSelection(state: MutableState<String?>): String? = state.value
private fun readToggle(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readJson(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun readMedia(state: MutableState<PrivateMedia?>): PrivateMedia? = state.value

/**
 * Puts the four values into a map in a fixed insertion order. Its toString forms the cache key in
 * nativeFinancialReportsLoad, so any change in period, dates or company id selects a different
 * cache entry.
 */
private fun buildQuery(
    periodState: MutableState<String>,
    fromState: MutableState<String>,
    toState: MutableState<String>,
    companyIdState: MutableState<String>,
) = mapOf(
    "period" to readPeriod(periodState),
    "from" to readFrom(fromState),
    "to" to readTo(toState),
    "company_id" to readCompanyId(companyIdState),
)

// Restores a session-bound cache when none exists, shows the cached report, then fetches a
// fresh one and stores it; on failure the cached copy stays and the reason is reported.
internal suspend fun nativeFinancialReportsLoad(
    screen: String,
    api: MobileApi,
    token: String,
    branch: Long,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    cacheState: MutableState<NativeCache?>,
    context: Context,
    statusState: MutableState<String>,
    dateFromState: MutableState<String>,
    dateToState: MutableState<String>,
    branchState: MutableState<String>,
    typeState: MutableState<String>,
    reportState: MutableState<JsonObject?>
) {
    // busy stays true until the finally block, including on the early return and on failures. The
    // error text is cleared up front so that a successful load leaves none.
    setLoading(loadingState, true)
    setError(errorState, "")
    try {
        // The cache is restored only while the state holder is empty; later loads reuse it.
        if (readCache(cacheState) == null) {
            val restored = withContext(Dispatchers.IO) {
                // Without a stored session, error() throws an IllegalStateException, which the
                // generic catch below replaces with one of its fixed messages.
                val response = SessionStore(context).restoreSession()
                    ?: error("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0432\u0445\u043e\u0434")
                // The cache is bound to the organization and user of the restored session.
                val owner = "${response.organization?.id}:${response.user?.id}"
                // The cache name is the owner plus the branch; for example, organization 7, user
                // 12 and branch 3 give "7:12:3".
                owner to NativeCache(context, "$owner:$branch")
            }
            // The owner string is written back into the caller's state so that later snapshot and
            // save calls use the same owner.
            statusState.value = restored.first
            cacheState.value = restored.second
        }
        // The key is the screen name, a colon and the query map's toString; the same map is sent
        // to the server below.
        val key = screen + ":" + buildQuery(dateFromState, dateToState, branchState, typeState)
        val cache = readCache(cacheState)
        // Shows the cached copy before the network call; when there is no entry, this sets the
        // report to null.
        reportState.value = withContext(Dispatchers.IO) { cache?.get(key, JsonObject::class.java) }
        val r = api.nativeScreen(token, branch, screen, buildQuery(dateFromState, dateToState, branchState, typeState))
        // A response whose ok is not "true" shows the server error and leaves the cached copy on
        // screen, without overwriting the stored entry.
        if (text(r, "ok") != "true") {
            setError(errorState, text(r, "error"))
            return
        }
        // Only an accepted response replaces both the screen and the stored entry.
        reportState.value = r
        withContext(Dispatchers.IO) { cache?.put(key, r) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // HTTP 401 or 403 clears the displayed report, so no report stays visible after an
        // authorization failure. Other failures choose a message by whether a cached report is on
        // screen.
        val message = if (e is HttpException && listOf(401, 403).contains(e.code())) {
            reportState.value = null
            "\u0414\u043e\u0441\u0442\u0443\u043f \u0438\u0437\u043c\u0435\u043d\u0451\u043d. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0437\u0430\u043d\u043e\u0432\u043e."
        } else if (readJson(reportState) != null) {
            "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438. \u041f\u043e\u043a\u0430\u0437\u0430\u043d\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u0430\u044f \u043a\u043e\u043f\u0438\u044f."
        } else {
            "\u0414\u043b\u044f \u043f\u0435\u0440\u0432\u043e\u0439 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445 \u043d\u0443\u0436\u043d\u0430 \u0441\u0432\u044f\u0437\u044c."
        }
        setError(errorState, message)
    } finally {
        setLoading(loadingState, false)
    }
}

// Records a company payment or reversal on the device, flushes the outbox and
// reports whether the server accepted or rejected the journal entry.
internal suspend fun nativeFinancialReportsSave(
    busy: MutableState<Boolean>, cache: MutableState<NativeCache?>, branch: Long, screen: String,
    owner: MutableState<String>, company: MutableState<String>, pending: MutableState<Boolean>,
    message: MutableState<String>, result: MutableState<JsonObject?>, context: Context,
    api: MobileApi, bearer: String, dateFrom: MutableState<String>, dateTo: MutableState<String>,
    kind: MutableState<String>, reportData: MutableState<JsonObject?>,
    fields: Map<String, String>,
) {
    // busy blocks the Сохранить button and the other actions until the finally block.
    writeFlag(busy, true)
    try {
        // Fails with a readable message when no load has created the cache yet.
        val operationCache = readCache(cache) ?: error("Сначала загрузите данные компании")
        val operationId = withContext(Dispatchers.IO) {
            // Stores the operation in the local journal under the entity "company:<id>", the same
            // string the screen's polling effect looks up. It returns the id used to find the
            // entry afterwards. The label depends on whether fields carries action=reverse.
            operationCache.saveApiOperation(
                readText(owner), branch, screen,
                if (fields["action"] == "reverse") "Отмена платежа компании" else "Оплата компании",
                "company:" + readCompanyId(company),
                fields + mapOf("company_id" to readCompanyId(company)),
            )
        }
        // Marked pending right after the local save and before any network attempt, so the UI
        // blocks a repeated submit.
        writeToggle(pending, true)
        setError(
            message,
            "Сохранено на телефоне. Отправка выполняется автоматически.",
        )
        result.value = null
        // Tries to send the outbox now; the journal state read afterwards shows whether the server
        // accepted the operation.
        withContext(Dispatchers.IO) { NativeOutboxSync.flush(context) }
        val snapshot = withContext(Dispatchers.IO) {
            operationCache.snapshot(readText(owner), branch)
        }
        // A missing entry or any other state, such as still pending, leaves pending true, and the
        // screen's polling effect handles the outcome later.
        val status = snapshot.entries.firstOrNull { it.journal.id == operationId }?.state
        when (status) {
            "accepted" -> {
                writeToggle(pending, false)
                // Reloads using the same state holders. The load clears the message when it
                // starts, which is why the confirmation is set after it.
                nativeFinancialReportsLoad(
                    screen, api, bearer, branch, busy, message, cache, context, owner,
                    dateFrom, dateTo, kind, company, reportData,
                )
                setError(message, "Подтверждено сервером")
            }
            "rejected" -> {
                writeToggle(pending, false)
                // Shows the server's stored reason for this id, or empty text.
                setError(
                    message,
                    snapshot.errors[operationId] ?: "",
                )
            }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Shows the message from the missing-cache error(); other exceptions without a message get
        // the fallback text.
        setError(message, exception.message ?: "Не удалось сохранить операцию")
    } finally { writeFlag(busy, false) }
}

/**
 * A company's amounts for the period, in minor units: charged, paid, and the balance (a negative
 * balance is the company's advance).
 */
@Composable
private fun CompanyAmounts(row: JsonObject) {
    Text("Начислено: ${financeMoney(row.text("charged_minor"), true)} · Оплачено: ${financeMoney(row.text("paid_minor"), true)}")
    // For example, debt_minor -2500 shows Аванс: 25 ₸, and zero or unreadable text shows Долг: 0
    // ₸.
    val debt = runCatching { BigDecimal(row.text("debt_minor")) }.getOrDefault(BigDecimal.ZERO)
    Text((if (debt < BigDecimal.ZERO) "Аванс: " else "Долг: ") + financeMoney(debt.abs().toPlainString(), true), fontWeight = FontWeight.Bold)
}

// The colours these states use, named after the theme's.
private val TextMuted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
private val Surface @Composable get() = MaterialTheme.colorScheme.surfaceVariant
private val BlackAccent @Composable get() = MaterialTheme.colorScheme.primary
private val Danger @Composable get() = MaterialTheme.colorScheme.error

/**
 * Muted text on a rounded surfaceVariant card. The outer 16 dp padding comes before the
 * background, so it acts as a margin, and the inner 14 dp is the padding inside the card.
 */
@Composable
private fun TextOnly(text: String) {
    Text(text, color = TextMuted, modifier = Modifier.padding(16.dp).fillMaxWidth().background(Surface, RoundedCornerShape(18.dp)).padding(14.dp))
}

/**
 * Full-screen centred spinner and caption, with a button that calls legacy.
 */
@Composable
private fun Loading(legacy: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = BlackAccent)
        Spacer(Modifier.height(16.dp))
        Text("Загружаем отчёты…", color = TextMuted)
        Spacer(Modifier.height(12.dp))
        TextButton(legacy) { Text("Открыть веб-версию") }
    }
}

/**
 * Full-screen error in the theme's error colour, with retry and legacy actions.
 */
@Composable
private fun Error(message: String, retry: () -> Unit, legacy: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Danger)
        TextButton(retry) { Text("Повторить") }
        TextButton(legacy) { Text("Открыть веб-версию") }
    }
}

/**
 * The same card as TextOnly, with wider 20 dp and 18 dp spacing.
 */
@Composable
private fun Empty(message: String) {
    Text(message, color = TextMuted, modifier = Modifier.padding(20.dp).fillMaxWidth().background(Surface, RoundedCornerShape(18.dp)).padding(18.dp))
}

private fun setLoading(isLoading: MutableState<Boolean>, loading: Boolean) { isLoading.value = loading }

private fun setError(errorMessage: MutableState<String>, message: String) { errorMessage.value = message }

/**
 * Passes its four states to buildQuery in order: period, from, to, company id.
 */
private fun query(query1: MutableState<String>, query2: MutableState<String>, query3: MutableState<String>, query4: MutableState<String>): Map<String, String> {
    return buildQuery(query1, query2, query3, query4)
}

/**
 * Downloads one export kind for the current query and shares it. Kinds "pdf" and "invoice" produce
 * a PDF; any other kind is handled as XLSX.
 */
internal suspend fun nativeFinancialReportsExport(context: Context, isLoading: MutableState<Boolean>, errorMessage: MutableState<String>, query1: MutableState<String>, query2: MutableState<String>, query3: MutableState<String>, query4: MutableState<String>, api: MobileApi, bearer: String, branch: Long, screen: String, kind: String) {
    setLoading(isLoading, true)
    setError(errorMessage, "")
    try {
        // Adds the export kind to the same four query values that the report uses.
        val query = query(query1, query2, query3, query4) + mapOf("export" to kind)
        val file = withContext(Dispatchers.IO) {
            // use closes the response body once the file is written, or when any step fails.
            api.nativeExport(bearer, branch, screen, query).use { body ->
                val pdf = setOf("pdf", "invoice").contains(kind)
                // For the check below, parameters after ';' are ignored, so "application/pdf;
                // charset=binary" matches, while a body with no content type is rejected.
                val expected = if (pdf) "application/pdf" else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                // Reject responses that are not the requested document type (e.g. an HTML error page)
                if (body.contentType()?.toString()?.substringBefore(';') != expected) throw IllegalStateException("Сервер не вернул файл отчёта")
                val ext = if (pdf) "pdf" else "xlsx"
                val prefix = if (kind == "invoice") "Fenix-invoice" else "Fenix-report"
                // The name combines a prefix, the branch and a millisecond timestamp, so repeated
                // exports do not overwrite each other.
                File(context.cacheDir, "$prefix-$branch-${System.currentTimeMillis()}.$ext").also { out -> body.byteStream().use { input -> FileOutputStream(out).use { output -> input.copyTo(output) } } }
            }
        }
        // The authority packageName + ".files" must match a FileProvider declared for the app;
        // otherwise getUriForFile throws, and the catch below shows the failure message.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        // The read permission lets the receiving app open the content URI.
        val intent = Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = if (setOf("pdf", "invoice").contains(kind)) "application/pdf" else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        context.startActivity(Intent.createChooser(intent, if (kind == "invoice") "Отправить счёт компании" else "Выгрузить отчёт"))
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        setError(errorMessage, "Не удалось выгрузить отчёт. Проверьте подключение и повторите.")
    } finally { setLoading(isLoading, false) }
}
