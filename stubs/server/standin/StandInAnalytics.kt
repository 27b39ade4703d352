// Stand-in for the app's backend: the analytics, day report and bay board reads of native-screen.php
// (the screens "analytics", "day-report" and "bay-board"), summed from the stored queue, orders,
// company payments and expenses of StandInServer's in-memory state.
package standin

import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDate

/** The analytics and report screens; null when [screen] is none of them. */
internal fun StandInServer.reportScreen(ctx: Ctx, b: JsonObject, screen: String, call: Call): JsonObject? = when (screen) {
    "analytics" -> { reports(ctx); analytics(b, call) }
    "day-report" -> { reports(ctx); dayReport(ctx, b, call) }
    "bay-board" -> bayBoard(b, call)
    else -> null
}

private fun StandInServer.reports(ctx: Ctx) { if ("reports" !in capabilities(ctx.user.str("role"))) refuse(403, "Нет доступа к отчётам") }

private fun date(s: String?): LocalDate? = runCatching { LocalDate.parse(s.orEmpty().trim()) }.getOrNull()
private fun day(s: String) = date(s.take(10))
private fun LocalDate.within(from: LocalDate, to: LocalDate) = !isBefore(from) && !isAfter(to)

private fun StandInServer.washes(b: JsonObject) = rows("queue").filter { it.num("branch_id") == b.num("id") }.sortedBy { it.num("id") }
private fun StandInServer.doneIn(b: JsonObject, from: LocalDate, to: LocalDate) =
    washes(b).filter { it.str("status") == "completed" && day(it.str("completed_at"))?.within(from, to) == true }
private fun company(r: JsonObject) = r.str("payment_status") == "company_due"
private fun paid(r: JsonObject) = r.num("paid_minor") / 100
/** What the client still owes for a finished wash; a company's wash is the company's debt. */
private fun owed(r: JsonObject) = if (company(r) || r.str("payment_status") == "paid") 0L else maxOf(0L, r.num("amount") - paid(r))

/** Income of the washes finished and orders paid in the period, hand-entered expenses, and every open debt of the point. */
private fun StandInServer.analytics(b: JsonObject, call: Call): JsonObject {
    val today = now().toLocalDate()
    val period = call.q("period").ifBlank { "today" }
    val (from, to, label) = when (period) {
        "today" -> Triple(today, today, "Сегодня · $today")
        "month" -> Triple(today.withDayOfMonth(1), today, "Месяц · ${today.withDayOfMonth(1)} — $today")
        "custom" -> {
            val f = date(call.q("date_from")); val t = date(call.q("date_to"))
            if (f == null || t == null || f.isAfter(t)) refuse(422, "Проверьте даты периода")
            Triple(f, t, "$f — $t")
        }
        else -> refuse(422, "Неизвестный период")
    }
    val orders = rows("orders").filter { it.num("branch_id") == b.num("id") && it.num("paid") > 0 && day(it.str("paid_at"))?.within(from, to) == true }
    val income = doneIn(b, from, to).sumOf(::paid) + orders.sumOf { it.num("paid") }
    val expenses = rows("expenses").filter { it.num("branch_id") == b.num("id") && day(it.str("at"))?.within(from, to) == true }.sumOf { it.num("amount") }
    val finished = washes(b).filter { it.str("status") == "completed" }
    val debts = finished.filter { owed(it) > 0 }.map { debt(it, "mark_wash_paid", owed(it)) } +
        finished.filter { it.str("payment_status") == "paid" && it.str("payment_method").isBlank() }.map { debt(it, "set_missing_payment_method", it.num("amount")) }
    return obj("ok" to true, "period" to period, "period_label" to label, "date_from" to from.toString(), "date_to" to to.toString(),
        "summary" to obj("income_total" to income, "expense_entered_total" to expenses, "expense_net" to expenses),
        "bad_debts" to debts, "error" to null)
}

private fun debt(r: JsonObject, action: String, amount: Long) = obj("order_id" to r.num("id"), "action" to action,
    "title" to listOf(r.str("plate"), r.str("customer")).filter { it.isNotBlank() }.joinToString(" · "),
    "subtitle" to "${r.str("services")} · ${r.str("completed_at").take(16)}", "amount" to amount)

private val methods = mapOf("cash" to "Наличные", "card" to "Банковская карта", "kaspi" to "Kaspi", "bank" to "Перечисление",
    "transfer" to "Перевод", "qr" to "QR", "complex" to "Несколько способов", "company" to "Компания")

/** The washes finished in the period with their performers' pay: the performer's salary_percent of each service's price. */
private fun StandInServer.dayReport(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    val today = now().toLocalDate()
    var rangeError = ""
    val (from, to) = when (call.q("period")) {
        "yesterday" -> today.minusDays(1) to today.minusDays(1)
        "week" -> today.minusDays(6) to today
        "custom" -> {
            val f = date(call.q("from")); val t = date(call.q("to"))
            if (f == null || t == null || f.isAfter(t)) { rangeError = "Проверьте период: показан сегодняшний день."; today to today } else f to t
        }
        else -> today to today
    }
    val done = doneIn(b, from, to)
    val staff = rows("users").filter { it.num("organization_id") == ctx.org.num("id") }
    val services = JsonObject()
    val details = done.map { r ->
        val worker = staff.firstOrNull { r.str("washer").isNotBlank() && it.str("name") == r.str("washer") }
        val percent = worker?.num("salary_percent") ?: 0L
        val key = "${r.num("id")}:${worker?.num("id") ?: 0}"
        val parts = r.ids("service_ids").mapNotNull { id -> rows("services").firstOrNull { it.num("id") == id } }.map { s ->
            val price = rows("prices").firstOrNull { it.num("service_id") == s.num("id") && it.num("vehicle_type_id") == r.num("vehicle_type_id") }?.num("price") ?: s.num("price")
            obj("service_name" to s.str("name"), "service_amount" to price, "performer_percent" to percent, "share_percent" to 100, "salary_amount" to price * percent / 100)
        }
        services.add(key, json(parts))
        val start = parseTime(r.str("started_at")); val end = parseTime(r.str("completed_at"))
        obj("full_name" to r.str("washer").ifBlank { "Без исполнителя" }, "completed_at" to r.str("completed_at"), "source_label" to "Мойка",
            "plate_number" to r.str("plate"), "make_text" to r.str("make_text"), "model_text" to r.str("model_text"), "customer_name" to r.str("customer"),
            "started_at" to r.get("started_at"), "ended_at" to r.get("completed_at"),
            "duration_minutes" to if (start != null && end != null) Duration.between(start, end).toMinutes() else 0,
            "payment_label" to if (owed(r) > 0) "Не оплачено" else methods[r.str("payment_method")].orEmpty(),
            "work_amount" to r.num("amount"), "salary_amount" to parts.sumOf { it.num("salary_amount") },
            "service_key" to key, "queue_id" to r.num("id"), "employee_id" to (worker?.num("id") ?: 0))
    }
    val workers = details.filter { it.num("employee_id") > 0 }.groupBy { it.str("full_name") }.map { (name, list) ->
        obj("full_name" to name, "wash_count" to list.size, "work_amount" to list.sumOf { it.num("work_amount") }, "salary_amount" to list.sumOf { it.num("salary_amount") })
    }
    val companyPaid = rows("company_payments").filter { !(it.get("reversed")?.asBoolean ?: false) && day(it.str("at"))?.within(from, to) == true }
        .filter { p -> rows("companies").any { it.num("id") == p.num("company_id") && it.num("organization_id") == ctx.org.num("id") } }.sumOf { it.num("amount_minor") } / 100
    val work = done.sumOf { it.num("amount") }
    return obj("ok" to true, "range_error" to rangeError, "restricted_shift" to false, "administrators" to emptyList<Any>(),
        "report_day_start" to "00:00:00", "range_from" to from.toString(), "range_to" to to.toString(),
        "totals" to obj("orders" to done.size, "washes" to done.size, "work" to work, "salary" to details.sumOf { it.num("salary_amount") }),
        "reconciliation" to obj("work_paid" to done.filter { !company(it) }.sumOf(::paid), "work_paid_later" to 0,
            "work_unpaid" to done.sumOf(::owed), "work_company_due" to done.filter(::company).sumOf { it.num("amount") }, "work_total" to work),
        "receipt_origins" to obj("period_work" to done.filter { !company(it) }.sumOf(::paid), "earlier_work" to 0,
            "company_settlement" to companyPaid, "advance" to 0, "unlinked" to 0),
        "workers" to workers, "details" to details, "services" to services, "error" to null)
}

/** The day's board: each bay of the point, the car in it now, and the bookings reserved for it that day. */
private fun StandInServer.bayBoard(b: JsonObject, call: Call): JsonObject {
    val on = date(call.q("date")) ?: now().toLocalDate()
    val rows = washes(b)
    return obj("ok" to true, "date" to on.toString(),
        "bays" to rows("bays").filter { it.num("branch_id") == b.num("id") }.map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "active" to rows.filter { it.str("status") == "washing" }.map {
            obj("bay_id" to it.num("bay_id"), "plate_number" to it.str("plate"), "make_text" to it.str("make_text"), "model_text" to it.str("model_text"))
        },
        "bookings" to rows.filter { it.str("status") == "waiting" && it.num("reserved_bay_id") > 0 && day(it.str("scheduled_at")) == on }.map {
            obj("id" to it.num("id"), "reserved_bay_id" to it.num("reserved_bay_id"), "scheduled_at" to it.str("scheduled_at"),
                "estimated_minutes" to it.num("estimated_minutes"), "plate_number" to it.str("plate"))
        }, "error" to null)
}
