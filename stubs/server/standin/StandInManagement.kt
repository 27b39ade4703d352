// Stand-in for the app's backend: the management screens of native-screen.php ("completed-washes",
// "payroll", "audit-log") and their saves (completed-washes correct_services, payroll settle),
// computed from the stored queue rows, staff, "payroll_settlements" and the "operations" log of
// StandInServer's in-memory state. A performer earns the staff row's salary_percent of each wash,
// split evenly among the wash's performers.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

private fun StandInServer.reportsOnly(ctx: Ctx) { if ("reports" !in capabilities(ctx.user.str("role"))) refuse(403, "Нет доступа к отчётам") }

private fun day(s: String) = runCatching { LocalDate.parse(s.trim().take(10)) }.getOrNull()

private fun StandInServer.period(call: Call, days: Long): Pair<LocalDate, LocalDate> {
    val today = now().toLocalDate()
    val from = call.q("from").ifBlank { today.minusDays(days).toString() }.let(::day)
    val to = call.q("to").ifBlank { today.toString() }.let(::day)
    if (from == null || to == null || from.isAfter(to)) refuse(422, "Проверьте период")
    return from to to
}

private fun StandInServer.workers(ctx: Ctx, b: JsonObject) = rows("users").filter {
    it.num("organization_id") == ctx.org.num("id") && it.str("role") in performers && branchesOf(it).any { x -> x.num("id") == b.num("id") }
}

/** The staff ids of a wash: the ones a correction stored, else the performer named on the row. */
private fun employees(r: JsonObject, staff: List<JsonObject>): List<Long> = r.getAsJsonArray("employee_ids")?.map { it.asLong }
    ?: staff.filter { it.str("name") == r.str("washer") && r.str("washer").isNotBlank() }.map { it.num("id") }

private fun StandInServer.completed(b: JsonObject, from: LocalDate, to: LocalDate) = rows("queue").filter {
    it.num("branch_id") == b.num("id") && it.str("status") == "completed" && day(it.str("completed_at"))?.let { d -> !d.isBefore(from) && !d.isAfter(to) } == true
}.sortedByDescending { it.str("completed_at") }

private fun StandInServer.price(id: Long, type: Long): Long? {
    val s = rows("services").firstOrNull { it.num("id") == id } ?: return null
    return rows("prices").firstOrNull { it.num("service_id") == id && it.num("vehicle_type_id") == type }?.num("price") ?: s.num("price")
}

/** The management screens; null when [screen] is none of them. */
internal fun StandInServer.managementScreen(ctx: Ctx, b: JsonObject, call: Call): JsonObject? = when (call.q("screen")) {
    "completed-washes" -> { reportsOnly(ctx); completedWashes(ctx, b, call) }
    "payroll" -> { reportsOnly(ctx); payroll(ctx, b, call) }
    "audit-log" -> { reportsOnly(ctx); auditLog(b) }
    else -> null
}

private fun StandInServer.completedWashes(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    val (from, to) = period(call, 6)
    val staff = workers(ctx, b)
    return obj("ok" to true, "error" to null, "from" to from.toString(), "to" to to.toString(),
        "orders" to completed(b, from, to).map { r ->
            obj("id" to r.num("id"), "paid" to (r.str("payment_status") in setOf("paid", "company_due")),
                "car_number" to listOf(r.str("plate"), r.str("make_text"), r.str("model_text")).filter { it.isNotBlank() }.joinToString(" "),
                "total_amount" to r.num("amount"), "paid_by_user" to r.str("washer"),
                "services" to r.getAsJsonArray("service_ids")?.map { obj("service_id" to it.asLong) }.orEmpty(),
                "employee_ids" to employees(r, staff).map { it.toString() })
        },
        "catalog" to rows("services").map { obj("id" to it.num("id"), "name" to it.str("name"), "price" to it.num("price")) },
        "workers" to staff.map { obj("id" to it.num("id"), "full_name" to it.str("name")) })
}

/** Each performer's accrual for the period and, once settled, what was paid and withheld. */
private fun StandInServer.accruals(ctx: Ctx, b: JsonObject, from: LocalDate, to: LocalDate): List<JsonObject> {
    val staff = workers(ctx, b)
    val washes = completed(b, from, to)
    return staff.map { u ->
        val mine = washes.filter { u.num("id") in employees(it, staff) }
        val amount = mine.sumOf { r -> BigDecimal(r.num("amount") * u.num("salary_percent")).divide(BigDecimal(100L * employees(r, staff).size), 2, RoundingMode.HALF_UP) }
        val settled = rows("payroll_settlements").firstOrNull {
            it.num("employee_id") == u.num("id") && it.num("branch_id") == b.num("id") && it.str("from") == from.toString() && it.str("to") == to.toString()
        }
        obj("id" to u.num("id"), "full_name" to u.str("name"), "role" to u.str("role"), "cnt" to mine.size,
            "amount" to amount.stripTrailingZeros().toPlainString(), "settlement" to settled)
    }
}

private fun StandInServer.payroll(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    val (from, to) = period(call, 0)
    return obj("ok" to true, "error" to null, "from" to from.toString(), "to" to to.toString(), "employees" to accruals(ctx, b, from, to))
}

/** What was done at the branch, newest first, from the log of every operation the server took. */
private fun StandInServer.auditLog(b: JsonObject): JsonObject = obj("ok" to true, "error" to null,
    "events" to rows("operations").withIndex().filter { it.value.num("branch_id") == b.num("id") }.reversed().map { (i, op) ->
        val fields = op.getAsJsonObject("fields")?.entrySet().orEmpty().filter { it.key !in setOf("action", "operation_id", "offline_branch_id", "native_screen") }
        obj("id" to i + 1, "action" to "${op.str("screen")} · ${op.str("action")}", "date" to op.str("at"),
            "staff" to rows("users").firstOrNull { it.num("id") == op.num("user_id") }?.str("name").orEmpty(),
            "description" to fields.joinToString(", ") { "${it.key}: ${it.value.asString}" })
    })

/** POST completed-washes correct_services and payroll settle. */
internal fun StandInServer.managementSave(ctx: Ctx, b: JsonObject, screen: String, f: Map<String, String>): JsonObject {
    reportsOnly(ctx)
    val staff = workers(ctx, b)
    fun indexed(name: String) = f.filterKeys { it.startsWith("$name[") }.values.mapNotNull { it.toLongOrNull() }.distinct()
    if (screen == "completed-washes" && f["action"] == "correct_services") {
        val r = rows("queue").firstOrNull { it.num("id") == f["queue_id"]?.toLongOrNull() && it.num("branch_id") == b.num("id") } ?: refuse(409, "Мойка не найдена")
        if (r.str("status") != "completed") refuse(409, "Мойка ещё не завершена")
        val services = indexed("service_ids").ifEmpty { refuse(422, "Выберите услуги") }
        val people = indexed("employee_ids").ifEmpty { refuse(422, "Выберите исполнителей") }
        if (people.any { id -> staff.none { it.num("id") == id } }) refuse(422, "Исполнитель не работает на этой точке")
        val prices = services.map { price(it, r.num("vehicle_type_id")) ?: refuse(422, "Услуга не найдена") }
        r.add("service_ids", JsonArray().apply { services.forEach(::add) })
        r.put("services", services.joinToString(", ") { id -> rows("services").first { it.num("id") == id }.str("name") })
        r.add("employee_ids", JsonArray().apply { people.forEach(::add) })
        r.put("washer", people.joinToString(", ") { id -> staff.first { it.num("id") == id }.str("name") })
        r.put("amount", prices.sum())
        if (f["additional_payment_received"] == "1") {
            val extra = f["additional_payment_amount"]?.replace(',', '.')?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: refuse(422, "Укажите сумму доплаты")
            r.put("paid_minor", r.num("paid_minor") + extra.movePointRight(2).toLong())
            f["additional_payment_method"]?.takeIf { it.isNotBlank() }?.let { r.put("payment_method", it) }
        }
        if (r.str("payment_status") != "company_due")
            r.put("payment_status", when { r.num("paid_minor") >= r.num("amount") * 100 -> "paid"; r.num("paid_minor") > 0 -> "partial"; else -> "unpaid" })
        return obj("ok" to true, "error" to null, "message" to "Заказ обновлён: ${r.num("amount")} ₸")
    }
    if (screen == "payroll" && f["action"] == "settle") {
        val from = day(f["from"].orEmpty()); val to = day(f["to"].orEmpty())
        if (from == null || to == null || from.isAfter(to)) refuse(422, "Проверьте период")
        val person = accruals(ctx, b, from, to).firstOrNull { it.num("id") == f["employee_id"]?.toLongOrNull() } ?: refuse(409, "Сотрудник не найден")
        if (person.has("settlement") && !person.get("settlement").isJsonNull) refuse(409, "Расчёт за этот период уже подтверждён")
        val gross = BigDecimal(person.str("amount"))
        val deduction = f["deduction_amount"].orEmpty().replace(',', '.').toBigDecimalOrNull() ?: refuse(422, "Проверьте удержание")
        if (deduction.signum() < 0 || deduction > gross) refuse(422, "Удержание больше начисленного")
        if (deduction.signum() > 0 && f["deduction_reason"].isNullOrBlank()) refuse(422, "Укажите причину удержания")
        val paid = (gross - deduction).stripTrailingZeros().toPlainString()
        table("payroll_settlements").add(obj("employee_id" to person.num("id"), "branch_id" to b.num("id"), "from" to from.toString(), "to" to to.toString(),
            "amount" to gross.toPlainString(), "deduction_amount" to deduction.toPlainString(), "deduction_reason" to f["deduction_reason"].orEmpty(),
            "paid_amount" to paid, "at" to stamp(), "user_id" to ctx.user.num("id")))
        return obj("ok" to true, "error" to null, "message" to "Выплачено: $paid ₸")
    }
    refuse(422, "Действие «${f["action"].orEmpty()}» недоступно для раздела «$screen»")
}
