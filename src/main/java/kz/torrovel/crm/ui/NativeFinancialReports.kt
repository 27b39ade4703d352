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

/**
 * Parses a decimal string; with minor=true the value is in minor units and the point moves two
 * places left, so "123450" shows as "1 234,5 ₸" (Russian grouping and comma, trailing zeros
 * dropped by the default format). Any unparsable input, including an empty string, shows "0 ₸".
 */
internal fun financeMoney(value: String, minor: Boolean = false) = runCatching {
    val number = if (minor) BigDecimal(value).movePointLeft(2) else BigDecimal(value)
    "${NumberFormat.getNumberInstance(Locale("ru")).format(number)} ₸"
}.getOrDefault("0 ₸")

/**
 * Unknown method keys are shown as the raw key.
 */
private fun methodLabel(value: String) = mapOf(
    "cash" to "Наличные",
    "card" to "POS-терминал",
    "kaspi" to "Kaspi",
    "bank" to "Перечисление",
    "unknown" to "Способ не указан"
)[value] ?: value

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
    // Screen id for load and export; the company photo request at the media viewer uses
    // "finance-companies" directly.
    val screen = if (companies) "finance-companies" else "finance-report"
    val period = remember { mutableStateOf(if (companies) "month" else "today") }
    // Defaults to the first day of the current month through today, as ISO dates.
    val from = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    val to = remember { mutableStateOf(LocalDate.now().toString()) }
    // Keyed on branch and companyId, so switching branch resets the selection to the caller's
    // companyId.
    val company = remember(branch, companyId) { mutableStateOf(companyId) }
    val report = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val memo = remember { mutableMapOf<String, String>() }
    // Keyed on branch so a branch switch drops the cache holder and owner; load receives these
    // holders.
    val cached = remember(branch) { mutableStateOf<NativeCache?>(null) }
    val owner = remember(branch) { mutableStateOf("") }
    // Keyed on the selected company, so a newly chosen company starts as not pending until the
    // next poll.
    val pending = remember(company.value) { mutableStateOf(false) }
    val reverse = remember { mutableStateOf<JsonObject?>(null) }
    val media = remember { mutableStateOf<PrivateMedia?>(null) }
    val companyKey = company.value

    // Reloads whenever the branch or the selected company changes; "0" means no company is
    // selected.
    LaunchedEffect(branch, companyKey) {
        load(screen, api, bearer, branch, busy, error, cached, context, owner, period, from, to, company, report)
    }

    // Polls the offline journal so the screen shows whether the company's queued operation was accepted or rejected.
    LaunchedEffect(cached.value, companyKey) {
        // Without a cache there is nothing to poll; the effect restarts once cached is set.
        val current = cached.value ?: return@LaunchedEffect
        // Only a change from pending to accepted or rejected reacts, so an entry already settled
        // on the first poll neither reloads nor shows a message.
        var wasPending = false
        while (true) {
            val snapshot: NativeJournalSnapshot = withContext(Dispatchers.IO) { current.snapshot(branch, owner.value) }
            // Uses the latest journal entry for the currently selected company.
            val journal: NativeJournalEntry? = snapshot.entries.lastOrNull { it.journal.entity == "company:${company.value}" }
            val state = journal?.state
            pending.value = state == "pending"
            if (wasPending && state == "accepted") {
                load(screen, api, bearer, branch, busy, error, cached, context, owner, period, from, to, company, report)
                error.value = "Подтверждено сервером"
            }
            // A rejected state implies a non-null entry. A missing error text leaves the message
            // blank, which hides the note.
            if (wasPending && state == "rejected") error.value = snapshot.errors[journal!!.journal.id].orEmpty()
            // Recorded after the checks so the next pass compares against this poll.
            wasPending = pending.value
            // Polls every 2 s; the loop ends only when the effect is cancelled by a key change or
            // by leaving composition.
            delay(2_000)
        }
    }

    // While a company is selected, system back returns to the company list; otherwise back passes
    // to other handlers.
    BackHandler(enabled = companies && company.value != "0") { company.value = "0" }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.Start) {
        // Mirrors the system back: clears the company selection first, and only then leaves the
        // screen.
        TextButton({ if (companies && company.value != "0") company.value = "0" else onBack() }) { Text("Назад") }
        Heading(if (companies) "Компании · взаиморасчёты" else "Отчёт за период")
        // The label lookup throws if period holds a key outside these five; every value set here
        // comes from this list.
        Picker("Период", listOf("today" to "Сегодня", "yesterday" to "Вчера", "week" to "Последние 7 дней", "month" to "С начала месяца", "custom" to "Период").first { it.first == period.value }.second, listOf("today" to "Сегодня", "yesterday" to "Вчера", "week" to "Последние 7 дней", "month" to "С начала месяца", "custom" to "Период")) { period.value = it }
        Field("С · ГГГГ-ММ-ДД", from.value) { from.value = it }
        Field("По · ГГГГ-ММ-ДД", to.value) { to.value = it }
        Button({ scope.launch { load(screen, api, bearer, branch, busy, error, cached, context, owner, period, from, to, company, report) } }, enabled = !busy.value) { Text("Показать") }
        if (!companies) Row {
            TextButton({ export(scope, context, busy, error, period, from, to, company, api, bearer, branch, screen, "xlsx") }, enabled = !busy.value) { Text("Excel") }
            TextButton({ export(scope, context, busy, error, period, from, to, company, api, bearer, branch, screen, "pdf") }, enabled = !busy.value) { Text("PDF") }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Note(error.value)
        if (pending.value) Note("Операция ожидает отправки. Повторно сохранять не нужно.")
        report.value?.let { result ->
            Note("${result.text("from")} — ${result.text("to")} (конец не включается)")
            if (companies) {
                Note("Выбрана текущая мойка. Отрицательный остаток означает аванс компании.")
                rows(result, "rows").forEach { row ->
                    Panel {
                        TextButton({ company.value = row.text("id") }) { Text(row.text("name"), fontWeight = FontWeight.Bold) }
                        CompanyAmounts(row)
                    }
                }
                result.get("selected")?.takeIf { it.isJsonObject }?.asJsonObject?.let { selected ->
                    Heading(selected.text("name"))
                    // Balance in minor units: positive means the company owes, negative means an
                    // advance. For example, "-50000" gives the overpayment label and shows 500 ₸
                    // through abs() and minor formatting.
                    val balance = runCatching { BigDecimal(result.text("current_debt_minor")) }.getOrDefault(BigDecimal.ZERO)
                    val label = when {
                        balance > BigDecimal.ZERO -> "Долг компании"
                        balance < BigDecimal.ZERO -> "Переплата компании"
                        else -> "Счёт закрыт"
                    }
                    Panel { Text(label, fontWeight = FontWeight.Bold); Text(financeMoney(balance.abs().toPlainString(), true)) }
                    Button({ export(scope, context, busy, error, period, from, to, company, api, bearer, branch, screen, "pdf") }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Акт сверки") }
                    // The flag is compared as the text "true".
                    if (result.text("can_manage") == "true") {
                        val kind = remember(company.value) { mutableStateOf("company_payment") }
                        // Prefilled with the current debt in major units, with negatives clamped
                        // to zero: "123450" becomes "1234.50", and an overpayment becomes "0.00".
                        // Keyed on result so every new report resets the prefill.
                        val amount = remember(company.value, result) {
                            mutableStateOf(runCatching { BigDecimal(result.text("current_debt_minor")).max(BigDecimal.ZERO).movePointLeft(2).toPlainString() }.getOrDefault("0.00"))
                        }
                        // Not keyed, so the chosen method carries over between companies.
                        val method = remember { mutableStateOf("bank") }
                        val comment = remember(company.value) { mutableStateOf("") }
                        // Minute precision with a literal T, matching the field hint.
                        val whenAt = remember(company.value) { mutableStateOf(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))) }
                        Panel {
                            Heading("Внести оплату / начальный долг")
                            // The opening debt option is offered only when the report marks the
                            // user as owner.
                            val kinds = listOf("company_payment" to "Оплата компании") + if (result.text("owner") == "true") listOf("opening" to "Начальный долг") else emptyList()
                            Picker("Операция", kinds.first { it.first == kind.value }.second, kinds) { kind.value = it }
                            Field("Сумма", amount.value) { amount.value = it }
                            Field("Дата и время · ГГГГ-ММ-ДДTЧЧ:ММ", whenAt.value) { whenAt.value = it }
                            Picker("Способ", methodLabel(method.value), listOf("bank", "cash", "kaspi", "card").map { it to methodLabel(it) }) { method.value = it }
                            Field("Комментарий / номер платёжного документа", comment.value) { comment.value = it }
                            // Blocked while a request runs or a queued operation is pending, which
                            // prevents a duplicate save, and until a comment or document number is
                            // entered.
                            Button(
                                { scope.launch { submitPayment(kind, amount, method, whenAt, comment, busy, cached, branch, screen, owner, company, pending, error, reverse, context, api, bearer, period, from, to, report) } },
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
                            Text((if (charge.text("source") == "tire") "Шиномонтаж №" else "Мойка №") + charge.text("queue_id"))
                            // Falls back to the accrual time when the arrival time is blank.
                            Text("Заезд: ${charge.text("arrived_at").ifBlank { charge.text("accrued_at") }}")
                            if (charge.text("photo_id").isNotBlank()) {
                                Text("Фото зафиксировано: ${charge.text("photo_captured_at")}")
                                TextButton({
                                    media.value = PrivateMedia(
                                        "finance-companies",
                                        query(period, from, to, company) + mapOf("export" to "company-photo", "photo_id" to charge.text("photo_id")),
                                        "Фото заезда · ${charge.text("plate_number")}"
                                    )
                                }) { Text("Открыть фото") }
                            } else if (charge.text("source") == "wash") {
                                Note("Фотография заезда отсутствует.")
                            }
                            HorizontalDivider()
                        }
                    }
                    Panel { CompanyEvents(result, reverse, busy, pending) }
                }
            } else {
                result.get("report")?.takeIf { it.isJsonObject }?.asJsonObject?.let { summary ->
                    Panel {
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
                            // Non-numeric values count as zero, and zero amounts are hidden.
                            val settlement = origins.text("company_settlement").toDoubleOrNull() ?: 0.0
                            if (settlement != 0.0) Text("Оплаты компаний: ${financeMoney(settlement.toString())}")
                            // Advances and unlinked receipts are shown as one sum.
                            val advance = (origins.text("advance").toDoubleOrNull() ?: 0.0) + (origins.text("unlinked").toDoubleOrNull() ?: 0.0)
                            if (advance != 0.0) Text("Авансы / без привязки: ${financeMoney(advance.toString())}")
                        }
                    }
                    Panel {
                        Heading("Поступления по способам")
                        summary.get("methods")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (key, value) ->
                            Text("${methodLabel(key)}: ${financeMoney(value.asString)}")
                        }
                    }
                    Panel {
                        Heading("Расходы")
                        // Only an explicit JSON null shows the unavailable note; an absent key
                        // goes to the total branch.
                        if (summary.get("expenses")?.isJsonNull == true) {
                            Note("Источник расходов недоступен. Сумма не определена.")
                        } else {
                            // Amounts are summed as Double, and a non-numeric amount counts as
                            // zero.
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
    reverse.value?.let { event ->
        val reason = remember(event) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!busy.value) reverse.value = null },
            confirmButton = { ReverseConfirm(scope, cached, owner, branch, screen, company, pending, context, api, bearer, reason, reverse, busy, error, period, from, to, report) },
            dismissButton = { TextButton({ reverse.value = null }, enabled = !busy.value) { Text("Отмена") } },
            title = { Text("Сторнировать операцию") },
            text = { Field("Причина", reason.value) { reason.value = it } }
        )
    }
    val selected = media.value
    // Closing the viewer clears the selected media.
    if (selected != null) NativePrivateMedia(api, bearer, branch, selected) { media.value = null }
}
