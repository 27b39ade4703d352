// Stand-in for the app's backend: the wash order's finances of native-screen.php (screen "finance":
// the order and its services, payments and discounts, what is paid and left, the branch's payment
// rules) and its saves (payment, discount, complete, cancel, reverse, enroll, settings), worked on
// the stored queue rows, the "finance_events" payments and the "finance_settings" rules of
// StandInServer's in-memory state. Amounts of the queue rows are whole tenge, the rest minor units.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode

private fun money(text: String?): BigDecimal? = text?.trim()?.replace(" ", "")?.replace(',', '.')?.toBigDecimalOrNull()
private fun minor(text: String?): Long? = runCatching { money(text)?.movePointRight(2)?.longValueExact() }.getOrNull()

private fun StandInServer.caps(ctx: Ctx) = capabilities(ctx.user.str("role"))

/** The branch's payment rules; a branch that never saved them has the new scheme on, pay after discount. */
private fun StandInServer.rules(b: JsonObject): JsonObject = rows("finance_settings").firstOrNull { it.num("branch_id") == b.num("id") }
    ?: obj("branch_id" to b.num("id"), "salary_basis" to "net", "day_start" to "00:00", "enabled" to "1", "admin_rules" to "0")

private fun StandInServer.queueRow(b: JsonObject, id: Long) =
    rows("queue").firstOrNull { it.num("id") == id && it.num("branch_id") == b.num("id") } ?: refuse(409, "Заявка не найдена")

private fun enrolled(r: JsonObject) = r.num("finance_version") > 0

private fun StandInServer.events(r: JsonObject) = rows("finance_events").filter { it.num("queue_id") == r.num("id") }.sortedBy { it.num("id") }

/** The order's service lines: the price for its body type, less the line's own discount. */
private fun StandInServer.lines(r: JsonObject): List<JsonObject> = r.getAsJsonArray("service_ids")?.map { it.asLong }.orEmpty().mapNotNull { id ->
    val s = rows("services").firstOrNull { it.num("id") == id } ?: return@mapNotNull null
    val price = rows("prices").firstOrNull { it.num("service_id") == id && it.num("vehicle_type_id") == r.num("vehicle_type_id") }?.num("price") ?: s.num("price")
    obj("service_id" to id, "service_name" to s.str("name"), "price_minor" to price * 100)
}

private fun cut(base: BigDecimal, d: JsonObject): BigDecimal {
    val value = money(d.str("value")) ?: BigDecimal.ZERO
    return if (d.str("kind") == "percent") base * value / BigDecimal(100) else value.min(base)
}

/** The order's total after its discounts, rounded to whole tenge. */
private fun StandInServer.net(r: JsonObject): Long {
    val discounts = r.objs("discounts")
    val whole = discounts.firstOrNull { it.num("service_id") == 0L }
    val gross = BigDecimal(r.num("gross_amount"))
    val net = if (whole != null || discounts.isEmpty()) gross - (whole?.let { cut(gross, it) } ?: BigDecimal.ZERO)
    else gross - lines(r).sumOf { line ->
        discounts.firstOrNull { it.num("service_id") == line.num("service_id") }?.let { cut(BigDecimal(line.num("price_minor") / 100), it) } ?: BigDecimal.ZERO
    }
    return net.setScale(0, RoundingMode.HALF_UP).toLong().coerceAtLeast(0)
}

private fun settle(r: JsonObject) {
    if (r.str("payment_status") == "company_due") return
    r.put("payment_status", when { r.num("paid_minor") >= r.num("amount") * 100 -> "paid"; r.num("paid_minor") > 0 -> "partial"; else -> "unpaid" })
}

/** GET screen=finance: the branch's rules (queue_id 0) or one order's finances. */
internal fun StandInServer.financeScreen(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    val caps = caps(ctx)
    val settings = rules(b).deepCopy().apply { remove("branch_id") }
    val reply = obj("ok" to true, "error" to null, "settings" to settings, "owner" to (ctx.user.str("role") == "owner"))
    val id = call.q("queue_id").toLongOrNull() ?: 0L
    if (id <= 0) return reply
    val r = queueRow(b, id)
    val company = rows("companies").firstOrNull { it.num("id") == r.num("company_id") && r.num("company_id") > 0 }
    reply.put("queue", obj("id" to r.num("id"), "status" to r.str("status"), "total_amount" to r.num("amount"), "plate" to r.str("plate")))
    reply.put("order", if (!enrolled(r)) null else obj("id" to r.num("id"), "gross_minor" to r.num("gross_amount") * 100,
        "net_minor" to r.num("amount") * 100, "salary_basis" to r.str("salary_basis"), "company_id" to r.num("company_id"),
        "closed_at" to r.get("closed_at"), "version" to r.num("finance_version")))
    reply.put("services", lines(r))
    reply.put("discounts", r.getAsJsonArray("discounts") ?: JsonArray())
    reply.put("events", events(r))
    reply.put("paid_minor", r.num("paid_minor"))
    reply.put("can_pay", "operations" in caps)
    reply.put("can_discount", "reports" in caps)
    reply.put("can_reverse_payment", "reports" in caps)
    reply.put("companies", rows("companies").filter { it.num("organization_id") == ctx.org.num("id") }.map { obj("id" to it.num("id"), "name" to it.str("name")) })
    reply.put("linked_company_id", company?.num("id") ?: 0)
    reply.put("linked_company_name", company?.str("name").orEmpty())
    return reply
}

/** POST screen=finance: one change of an order, or of the branch's rules. */
internal fun StandInServer.financeAction(ctx: Ctx, b: JsonObject, action: String, f: Map<String, String>): JsonObject {
    val caps = caps(ctx)
    val owner = ctx.user.str("role") == "owner"
    if (action in setOf("discount", "cancel", "reverse", "settings") && "reports" !in caps) refuse(403, "Недостаточно прав для этого действия")
    if (action == "settings") {
        val current = rules(b)
        if (!owner && current.str("admin_rules") != "1") refuse(403, "Правила начисления меняет владелец")
        val basis = f["salary_basis"].orEmpty().takeIf { it in setOf("gross", "net") } ?: refuse(422, "Выберите, от чего начислять")
        val start = f["day_start"].orEmpty().takeIf { Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(it) } ?: refuse(422, "Начало дня — в виде ЧЧ:ММ")
        val row = rows("finance_settings").firstOrNull { it.num("branch_id") == b.num("id") } ?: current.also { table("finance_settings").add(it) }
        row.put("salary_basis", basis); row.put("day_start", start)
        // Only the owner switches the scheme and the administrator's rights.
        if (owner) { row.put("enabled", if (f["enabled"] == "1") "1" else "0"); row.put("admin_rules", if (f["admin_rules"] == "1") "1" else "0") }
        return obj("ok" to true, "error" to null, "message" to "Правила сохранены")
    }
    val r = queueRow(b, f["queue_id"]?.toLongOrNull() ?: 0L)
    val status = r.str("status")
    if (action == "enroll") {
        if (enrolled(r)) refuse(409, "Заявка уже ведётся по новому порядку")
        if (rules(b).str("enabled") != "1") refuse(409, "Новый порядок оплаты выключен")
        if (status !in setOf("waiting", "washing")) refuse(409, "Заявка уже закрыта")
        r.put("finance_version", 1); r.put("gross_amount", r.num("amount")); r.add("discounts", JsonArray())
        r.put("salary_basis", rules(b).str("salary_basis")); r.put("closed_at", null)
        return obj("ok" to true, "error" to null, "queue_id" to r.num("id"))
    }
    // A payment (the floor's prepayment) is taken on either scheme; the rest needs the new one.
    if (!enrolled(r) && action != "payment") refuse(409, "Заявка ведётся по прежнему порядку оплаты")
    if (status == "cancelled") refuse(409, "Заявка отменена")
    f["version"]?.takeIf { it.isNotBlank() }?.let { if (it.toLongOrNull() != r.num("finance_version")) refuse(409, "Заявка изменилась. Обновите экран") }
    val left = r.num("amount") * 100 - r.num("paid_minor")
    when (action) {
        "payment" -> {
            if (r.num("company_id") > 0) refuse(409, "Заявку оплачивает компания")
            val paid = minor(f["amount"])?.takeIf { it > 0 } ?: refuse(422, "Укажите сумму оплаты")
            if (paid > left) refuse(422, "Сумма больше остатка к оплате")
            val method = f["method"].orEmpty().takeIf { it in setOf("cash", "card", "kaspi", "bank") } ?: refuse(422, "Выберите способ оплаты")
            table("finance_events").add(obj("id" to nextId("finance_events"), "queue_id" to r.num("id"), "kind" to "payment", "amount_minor" to paid,
                "method" to method, "comment" to f["comment"].orEmpty(), "occurred_at" to stamp(), "user_id" to ctx.user.num("id")))
            r.put("paid_minor", r.num("paid_minor") + paid)
            val methods = events(r).filter { it.str("kind") == "payment" && !it.has("reversed_at") }.map { it.str("method") }.distinct()
            r.put("payment_method", methods.singleOrNull() ?: "complex")
        }
        "discount" -> {
            if (f["reason"].isNullOrBlank()) refuse(422, "Укажите причину скидки")
            val service = f["service_id"]?.toLongOrNull() ?: 0L
            if (service != 0L && lines(r).none { it.num("service_id") == service }) refuse(422, "Услуги нет в заявке")
            val kind = f["discount_kind"].orEmpty()
            val value = money(f["discount_value"])
            val kept = r.objs("discounts").filter { it.num("service_id") != service && service != 0L && it.num("service_id") != 0L }
            val next = when (kind) {
                "none" -> kept
                "percent", "amount" -> {
                    if (value == null || value.signum() <= 0 || (kind == "percent" && value > BigDecimal(100))) refuse(422, "Проверьте размер скидки")
                    kept + obj("service_id" to service, "kind" to kind, "value" to value.toPlainString(), "reason" to f["reason"], "at" to stamp())
                }
                else -> refuse(422, "Выберите вид скидки")
            }
            r.add("discounts", JsonArray().apply { next.forEach(::add) })
            r.put("amount", net(r))
        }
        "complete" -> {
            if (status != "washing") refuse(409, if (status == "waiting") "Машина ещё не в боксе" else "Мойка уже завершена")
            val payer = r.num("company_id").takeIf { it > 0 } ?: f["company_id"]?.toLongOrNull() ?: 0L
            if (payer > 0) {
                rows("companies").firstOrNull { it.num("id") == payer && it.num("organization_id") == ctx.org.num("id") } ?: refuse(422, "Выберите компанию")
                r.put("company_id", payer); r.put("payment_status", "company_due"); r.put("payment_method", "company")
            }
            r.put("status", "completed"); r.put("completed_at", stamp()); r.put("closed_at", stamp())
        }
        "cancel" -> {
            if (status != "waiting") refuse(409, "Отменить можно только ожидающую заявку")
            if (f["reason"].isNullOrBlank()) refuse(422, "Укажите причину отмены")
            if (r.num("paid_minor") > 0) refuse(409, "Сначала верните предоплату")
            r.put("status", "cancelled"); r.put("cancel_reason", f["reason"]); r.put("closed_at", stamp())
        }
        "reverse" -> {
            if (f["reason"].isNullOrBlank()) refuse(422, "Укажите причину отмены платежа")
            val e = events(r).firstOrNull { it.num("id") == f["event_id"]?.toLongOrNull() && it.str("kind") == "payment" } ?: refuse(409, "Платёж не найден")
            if (e.has("reversed_at")) refuse(409, "Платёж уже отменён")
            e.put("reversed_at", stamp())
            table("finance_events").add(obj("id" to nextId("finance_events"), "queue_id" to r.num("id"), "kind" to "reversal", "amount_minor" to e.num("amount_minor"),
                "method" to e.str("method"), "comment" to f["reason"], "occurred_at" to stamp(), "reverses" to e.num("id"), "user_id" to ctx.user.num("id")))
            r.put("paid_minor", r.num("paid_minor") - e.num("amount_minor"))
        }
        else -> refuse(422, "Неизвестное действие")
    }
    settle(r)
    r.put("finance_version", r.num("finance_version") + 1)
    return obj("ok" to true, "error" to null, "message" to "Сохранено", "queue_id" to r.num("id"))
}
