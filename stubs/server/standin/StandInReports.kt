// Stand-in for the app's backend: the finance report and the companies' accounts of native-screen.php
// ("finance-report", "finance-companies" with their record/reverse saves), the company settings
// ("settings-companies"), and the exports: the report and a company's account as .xlsx (Apache POI) and
// .pdf (PDFBox), a company's invoice (.pdf), a charge's photo, and the production output report as .csv.
// All of it is worked out from the stored queue, orders, company payments, expenses and companies.
package standin

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** A file answer (an export): sent with this content type and these bytes instead of JSON. */
internal class FileReply(val type: String, val bytes: ByteArray) : Exception()

private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

private fun StandInServer.reportsOnly(ctx: Ctx) { if ("reports" !in capabilities(ctx.user.str("role"))) refuse(403, "Нет доступа к финансам") }
private fun StandInServer.orgCompanies(ctx: Ctx) = rows("companies").filter { it.num("organization_id") == ctx.org.num("id") }

/** The finance screens and exports; null when [call] names none of them. */
internal fun StandInServer.financeReportsScreen(ctx: Ctx, b: JsonObject, call: Call): JsonObject? {
    val screen = call.q("screen")
    if (screen == "erp-production-statistics" && call.q("export") == "csv") productionCsv(ctx, b, call)
    if (screen == "settings-companies") return companySettings(ctx)
    if (screen != "finance-report" && screen != "finance-companies") return null
    reportsOnly(ctx)
    // A period the app can't have meant is answered as the screen's own error, which the app shows over the last report.
    val (from, until) = try { period(call) } catch (r: Refusal) { return obj("ok" to false, "error" to r.message) }
    val result = if (screen == "finance-report") financeReport(ctx, b, from, until) else companyAccounts(ctx, call, from, until)
    when (call.q("export")) {
        "" -> return result
        "xlsx" -> throw FileReply(XLSX, xlsx(lines(screen, result)))
        "pdf" -> throw FileReply("application/pdf", pdf(lines(screen, result)))
        "invoice" -> throw FileReply("application/pdf", pdf(invoice(ctx, result)))
        "company-photo" -> companyPhoto(ctx, call)
        else -> refuse(422, "Неизвестный формат выгрузки")
    }
}

/**
 * The period's first day and the day after its last (the end is not included): today, yesterday, the
 * last 7 days, the month so far, or the custom dates from..to with both days included.
 */
internal fun StandInServer.period(call: Call): Pair<LocalDate, LocalDate> {
    val today = now().toLocalDate()
    return when (call.q("period").ifBlank { "today" }) {
        "today" -> today to today.plusDays(1)
        "yesterday" -> today.minusDays(1) to today
        "week" -> today.minusDays(6) to today.plusDays(1)
        "month" -> today.withDayOfMonth(1) to today.plusDays(1)
        "custom" -> {
            val f = runCatching { LocalDate.parse(call.q("from").trim()) }.getOrNull()
            val t = runCatching { LocalDate.parse(call.q("to").trim()) }.getOrNull()
            if (f == null || t == null || f.isAfter(t)) refuse(422, "Проверьте даты периода")
            f to t.plusDays(1)
        }
        else -> refuse(422, "Неизвестный период")
    }
}

private fun within(at: String, from: LocalDate, until: LocalDate) =
    runCatching { LocalDate.parse(at.take(10)) }.getOrNull()?.let { !it.isBefore(from) && it.isBefore(until) } == true
private fun reversed(p: JsonObject) = p.get("reversed")?.asBoolean == true

/** Washes and tire jobs put on a company's account (amounts in minor units). */
private fun StandInServer.charges(c: JsonObject) =
    rows("queue").filter { it.num("company_id") == c.num("id") && it.str("payment_status") == "company_due" }.map {
        obj("amount" to it.num("amount"), "amount_minor" to it.num("amount") * 100, "plate_number" to it.str("plate"), "make_text" to it.str("make_text"),
            "model_text" to it.str("model_text"), "source" to "wash", "queue_id" to it.num("id"), "arrived_at" to it.str("created_at"),
            "accrued_at" to it.str("completed_at"), "photo_id" to if (it.str("photo_data").isNotBlank()) it.num("id").toString() else "",
            "photo_captured_at" to it.str("photo_at"))
    } + rows("orders").filter { it.num("company_id") == c.num("id") && it.num("company_id") > 0 }.map {
        obj("amount" to it.num("total_amount"), "amount_minor" to it.num("total_amount") * 100, "plate_number" to it.str("plate"), "make_text" to "",
            "model_text" to "", "source" to "tire", "queue_id" to it.num("id"), "arrived_at" to it.str("created_at"),
            "accrued_at" to it.str("completed_at"), "photo_id" to "", "photo_captured_at" to "")
    }

private fun StandInServer.events(c: JsonObject) = rows("company_payments").filter { it.num("company_id") == c.num("id") }

/** Charged and paid in minor units, and the balance: charges and opening debts less payments; reversed events count for nothing. */
private fun StandInServer.amounts(c: JsonObject): JsonObject {
    val live = events(c).filter { !reversed(it) }
    val charged = charges(c).sumOf { it.num("amount_minor") } + live.filter { it.str("kind") == "opening" }.sumOf { it.num("amount_minor") }
    val paid = live.filter { it.str("kind") != "opening" }.sumOf { it.num("amount_minor") }
    return obj("id" to c.num("id"), "name" to c.str("name"), "charged_minor" to charged, "paid_minor" to paid, "debt_minor" to charged - paid)
}

/** The point's washes finished and jobs (tire, detailing) completed in the period, the money received for them by method, pay, expenses. */
private fun StandInServer.financeReport(ctx: Ctx, b: JsonObject, from: LocalDate, until: LocalDate): JsonObject {
    val done = rows("queue").filter { it.num("branch_id") == b.num("id") && it.str("status") == "completed" && within(it.str("completed_at"), from, until) }
    val jobs = rows("orders").filter { it.num("branch_id") == b.num("id") && it.str("status") == "completed" && within(it.str("completed_at"), from, until) }
    val paidJobs = rows("orders").filter { it.num("branch_id") == b.num("id") && it.num("paid") > 0 && within(it.str("paid_at"), from, until) }
    val staff = rows("users").filter { it.num("organization_id") == ctx.org.num("id") }
    val toClient = done.filter { it.str("payment_status") != "company_due" }
    val byMethod = toClient.filter { it.num("paid_minor") > 0 }.map { it.str("payment_method") to it.num("paid_minor") / 100 } +
        paidJobs.map { it.str("payment_method") to it.num("paid") }
    val methods = JsonObject()
    byMethod.groupBy { it.first.ifBlank { "unknown" } }.forEach { (m, list) -> methods.put(m, list.sumOf { it.second }) }
    val salary = done.mapNotNull { r ->
        val worker = staff.firstOrNull { r.str("washer").isNotBlank() && it.str("name") == r.str("washer") } ?: return@mapNotNull null
        obj("full_name" to worker.str("name"), "service_name" to r.str("services"), "performer_percent" to worker.num("salary_percent"),
            "share_percent" to 100, "salary_amount" to r.num("amount") * worker.num("salary_percent") / 100)
    }
    val settled = rows("company_payments").filter { p -> !reversed(p) && p.str("kind") != "opening" && p.num("branch_id") == b.num("id") &&
        within(p.str("at"), from, until) }.sumOf { it.num("amount_minor") } / 100
    val received = byMethod.sumOf { it.second }
    val expenses = rows("expenses").filter { it.num("branch_id") == b.num("id") && within(it.str("at"), from, until) }
    return obj("ok" to true, "error" to null, "from" to from.toString(), "to" to until.toString(),
        "report" to obj("work" to done.sumOf { it.num("amount") } + jobs.sumOf { it.num("total_amount") }, "received" to received + settled,
            "discount" to 0, "salary_total" to salary.sumOf { it.num("salary_amount") },
            "orders" to done.map { obj("id" to it.num("id"), "completed_at" to it.str("completed_at"), "full_name" to it.str("customer"),
                "plate_number" to it.str("plate"), "amount" to it.num("amount")) } +
                jobs.map { obj("id" to it.num("id"), "completed_at" to it.str("completed_at"), "full_name" to it.str("customer"),
                    "plate_number" to it.str("plate"), "amount" to it.num("total_amount")) },
            "reconciliation" to obj("work_paid" to received, "work_paid_later" to 0,
                "work_unpaid" to toClient.sumOf { maxOf(0L, it.num("amount") - it.num("paid_minor") / 100) } +
                    jobs.sumOf { maxOf(0L, it.num("total_amount") - it.num("paid")) },
                "work_company_due" to done.filter { it.str("payment_status") == "company_due" }.sumOf { it.num("amount") }),
            "receipt_origins" to obj("period_work" to received, "earlier_work" to 0, "company_settlement" to settled, "advance" to 0, "unlinked" to 0),
            "methods" to methods, "expenses" to expenses.map { obj("amount" to it.num("amount"), "note" to it.str("note")) }, "salary" to salary),
        "companies" to orgCompanies(ctx).map { amounts(it) })
}

private fun StandInServer.companyAccounts(ctx: Ctx, call: Call, from: LocalDate, until: LocalDate): JsonObject {
    val result = obj("ok" to true, "error" to null, "from" to from.toString(), "to" to until.toString(),
        "rows" to orgCompanies(ctx).map { amounts(it) }, "can_manage" to true, "owner" to (ctx.user.str("role") == "owner"))
    val id = call.q("company_id").toLongOrNull() ?: 0
    if (id == 0L) return result
    val c = orgCompanies(ctx).firstOrNull { it.num("id") == id } ?: refuse(404, "Компания не найдена")
    val shown = events(c).flatMap { p ->
        listOf(obj("id" to p.num("id"), "kind" to p.str("kind"), "amount_minor" to p.num("amount_minor"), "method" to p.str("method"),
            "occurred_at" to p.str("occurred_at"), "comment" to p.str("comment"))) +
            if (reversed(p)) listOf(obj("id" to "r${p.num("id")}", "kind" to "reversal", "amount_minor" to -p.num("amount_minor"),
                "occurred_at" to p.str("reversed_at"), "comment" to "Сторно: ${p.str("reverse_comment")}")) else emptyList()
    }.sortedBy { it.str("occurred_at") }
    result.put("selected", obj("id" to id, "name" to c.str("name")))
    result.put("current_debt_minor", amounts(c).num("debt_minor"))
    result.put("charges", charges(c).filter { within(it.str("accrued_at"), from, until) })
    result.put("events", shown)
    return result
}

/** finance-companies saves: record a payment or an opening debt, or reverse an event with a reason. */
internal fun StandInServer.companyEventAction(ctx: Ctx, b: JsonObject, action: String, f: Map<String, String>): JsonObject {
    val c = orgCompanies(ctx).firstOrNull { it.num("id") == f["company_id"]?.toLongOrNull() } ?: refuse(422, "Выберите компанию")
    if (action == "reverse") {
        if (ctx.user.str("role") != "owner") refuse(403, "Сторно доступно только владельцу")
        val p = events(c).firstOrNull { it.num("id") == f["event_id"]?.toLongOrNull() } ?: refuse(409, "Операция не найдена")
        if (reversed(p)) refuse(409, "Операция уже сторнирована")
        val reason = f["comment"].orEmpty().trim().ifBlank { refuse(422, "Укажите причину сторно") }
        p.put("reversed", true); p.put("reversed_at", stamp()); p.put("reverse_comment", reason)
        return obj("ok" to true, "error" to null, "id" to p.num("id"))
    }
    val kind = f["kind"].orEmpty()
    if (kind !in setOf("company_payment", "opening")) refuse(422, "Неизвестная операция")
    if (kind == "opening" && ctx.user.str("role") != "owner") refuse(403, "Начальный долг вносит только владелец")
    val sum = f["amount"]?.replace(" ", "")?.replace(',', '.')?.toBigDecimalOrNull()?.movePointRight(2)?.toLong()?.takeIf { it > 0 }
        ?: refuse(422, "Укажите сумму")
    val at = parseTime(f["occurred_at"].orEmpty()) ?: refuse(422, "Проверьте дату и время")
    val id = nextId("company_payments")
    table("company_payments").add(obj("id" to id, "company_id" to c.num("id"), "branch_id" to b.num("id"), "kind" to kind, "amount_minor" to sum,
        "method" to f["method"].orEmpty(), "occurred_at" to at.format(TIME), "at" to at.format(TIME), "comment" to f["comment"].orEmpty(),
        "user_id" to ctx.user.num("id")))
    return obj("ok" to true, "error" to null, "id" to id)
}

// ---- company settings ----
private fun StandInServer.companySettings(ctx: Ctx) = obj("ok" to true, "error" to null,
    "can_edit" to (ctx.user.str("role") in setOf("owner", "manager", "admin")),
    "companies" to orgCompanies(ctx).map { c ->
        obj("id" to c.num("id"), "name" to c.str("name"), "bin" to c.str("bin"), "contract_no" to c.str("contract_no"),
            "contact_name" to c.str("contact_name"), "phone" to c.str("phone"), "notes" to c.str("notes"),
            "is_active" to if (c.str("is_active") == "0") "0" else "1")
    })

/** settings-companies saves: add or edit a company (no action, or "save"), or delete one that has no charges or events. */
internal fun StandInServer.companySettingsSave(ctx: Ctx, f: Map<String, String>): JsonObject {
    if (ctx.user.str("role") !in setOf("owner", "manager", "admin")) refuse(403, "Недостаточно прав для этого действия")
    val id = f["id"]?.toLongOrNull() ?: 0
    val found = orgCompanies(ctx).firstOrNull { it.num("id") == id && id > 0 }
    if (f["action"] == "delete") {
        val c = found ?: refuse(409, "Компания не найдена")
        if (charges(c).isNotEmpty() || events(c).isNotEmpty()) refuse(409, "У компании есть операции. Сделайте её неактивной.")
        table("companies").remove(c)
        return obj("ok" to true, "error" to null, "message" to "Компания удалена")
    }
    if (id > 0 && found == null) refuse(409, "Компания не найдена")
    val name = f["name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название компании") }
    val bin = f["bin"].orEmpty().trim()
    if (bin.isNotEmpty() && !Regex("\\d{12}").matches(bin)) refuse(422, "БИН состоит из 12 цифр")
    val c = found ?: obj("id" to nextId("companies"), "organization_id" to ctx.org.num("id")).also { table("companies").add(it) }
    c.put("name", name); c.put("bin", bin)
    listOf("contract_no", "contact_name", "phone", "notes").forEach { c.put(it, f[it].orEmpty().trim()) }
    c.put("is_active", if (f["is_active"] == "1") "1" else "0")
    return obj("ok" to true, "error" to null, "message" to if (found == null) "Компания добавлена" else "Компания сохранена")
}

// ---- exports ----
// In tenge ("тг": the PDFs' font has no ₸ sign).
private fun rub(minor: Long) = "%,.2f тг".format(java.util.Locale.ROOT, minor / 100.0).replace(',', ' ')

/** The export's rows (label, value) from the screen's own answer. */
private fun lines(screen: String, r: JsonObject): List<Pair<String, String>> {
    val head = listOf("Период" to "${r.str("from")} — ${r.str("to")} (конец не включается)")
    if (screen == "finance-companies") {
        val selected = r.getAsJsonObject("selected")
        if (selected == null) return listOf("Компании · взаиморасчёты" to "") + head + r.objs("rows").map { it.str("name") to rub(it.num("debt_minor")) }
        return listOf("Акт сверки" to selected.str("name")) + head + ("Остаток" to rub(r.num("current_debt_minor"))) +
            r.objs("charges").map { "${it.str("accrued_at")} ${it.str("plate_number")}" to rub(it.num("amount_minor")) } +
            r.objs("events").map { "${it.str("occurred_at")} ${it.str("comment")}" to rub(it.num("amount_minor")) }
    }
    val report = r.getAsJsonObject("report")
    return listOf("Отчёт за период" to "") + head + listOf("Выполнено работ" to report.str("work"), "Поступило" to report.str("received"),
        "Начислено сотрудникам" to report.str("salary_total")) +
        report.getAsJsonObject("methods").entrySet().map { it.key to it.value.asString } +
        report.objs("orders").map { "№${it.str("id")} ${it.str("plate_number")}" to it.str("amount") }
}

private fun StandInServer.invoice(ctx: Ctx, r: JsonObject): List<Pair<String, String>> {
    val selected = r.getAsJsonObject("selected") ?: refuse(422, "Выберите компанию")
    val debt = r.num("current_debt_minor")
    if (debt <= 0) refuse(409, "У компании нет долга")
    return listOf("Счёт на оплату" to "№${selected.num("id")}-${now().toLocalDate()}", "Поставщик" to ctx.org.str("name"),
        "Покупатель" to selected.str("name"), "К оплате" to rub(debt))
}

private fun xlsx(rows: List<Pair<String, String>>): ByteArray = XSSFWorkbook().use { book ->
    val sheet = book.createSheet("Отчёт")
    rows.forEachIndexed { i, (label, value) ->
        val row = sheet.createRow(i)
        row.createCell(0).setCellValue(label)
        value.toDoubleOrNull()?.let { row.createCell(1).setCellValue(it) } ?: row.createCell(1).setCellValue(value)
    }
    ByteArrayOutputStream().also { book.write(it) }.toByteArray()
}

/** A plain PDF of label: value lines, 45 a page (exports and the tire storage contract). */
internal fun pdf(rows: List<Pair<String, String>>): ByteArray = PDDocument().use { doc ->
    val font = PDType0Font.load(doc, StandInServer::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
    rows.chunked(45).forEach { page ->
        val p = PDPage().also(doc::addPage)
        PDPageContentStream(doc, p).use { out ->
            out.beginText(); out.setFont(font, 11f); out.newLineAtOffset(40f, 760f)
            page.forEach { (label, value) -> out.showText(listOf(label, value).filter { it.isNotBlank() }.joinToString(": ")); out.newLineAtOffset(0f, -16f) }
            out.endText()
        }
    }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

private fun StandInServer.companyPhoto(ctx: Ctx, call: Call): Nothing {
    val mine = branchesOf(ctx.user).map { it.num("id") }
    val r = rows("queue").firstOrNull { it.num("id") == call.q("photo_id").toLongOrNull() && it.num("branch_id") in mine && it.str("photo_data").isNotBlank() }
        ?: refuse(404, "Фото не найдено")
    val bytes = Base64.getDecoder().decode(r.str("photo_data"))
    throw FileReply(if (bytes.take(4) == listOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) "image/png" else "image/jpeg", bytes)
}

/** The production output report as CSV (";"-separated, UTF-8): its products with their group, document count and weight. */
private fun StandInServer.productionCsv(ctx: Ctx, b: JsonObject, call: Call): Nothing {
    val report = erpScreen(ctx, b, call) ?: refuse(404, "Экран недоступен")
    val text = (listOf("Раздел;Товар;Документов;Вес, кг") + report.objs("products").map {
        listOf(it.str("group"), it.str("name"), it.str("document_count"), it.str("weight_kg")).joinToString(";")
    }).joinToString("\r\n", postfix = "\r\n")
    throw FileReply("text/csv; charset=utf-8", text.toByteArray(Charsets.UTF_8))
}
