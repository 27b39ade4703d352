// Stand-in for the app's backend, used by tests and the start command: the tire branch screens of
// native-screen.php (tire-services tariffs and their per-rim prices, tire-accruals payroll lines),
// worked on the in-memory state of StandInServer.
package standin

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

private const val ACCRUALS_PAGE = 20
private val RIMS = 12..24

private fun StandInServer.tireBranches(ctx: Ctx) = branchesOf(ctx.user).filter { it.str("business_unit_code") == "tires" }
private fun StandInServer.tireServices(ctx: Ctx) = rows("tire_services").filter { it.num("organization_id") == ctx.org.num("id") }
private fun StandInServer.need(ctx: Ctx, vararg caps: String) {
    if (caps.none { it in capabilities(ctx.user.str("role")) }) refuse(403, "Недостаточно прав для этого раздела")
}
private fun amount(text: String?): BigDecimal? = text?.trim()?.replace(" ", "")?.replace(',', '.')?.toBigDecimalOrNull()
private fun plain(v: BigDecimal): Number = v.stripTrailingZeros().let { if (it.scale() <= 0) it.toLong() else it }

/** native-screen.php?screen=tire-services: the tariffs with this branch's prices; action=save saves one. */
internal fun StandInServer.tireServicesScreen(ctx: Ctx, call: Call, b: JsonObject): JsonObject {
    if (call.q("action") == "save") return saveTireService(ctx, call)
    val services = tireServices(ctx)
    return obj("ok" to true, "branch" to obj("id" to b.num("id"), "name" to b.str("name")),
        "services" to services.map {
            obj("id" to it.num("id"), "name" to it.str("name"), "is_active" to (if (it.num("is_active") == 1L) "1" else "0"),
                "estimated_minutes" to it.num("estimated_minutes"), "performer_percent" to it.str("performer_percent"))
        },
        "prices" to services.associate { it.num("id").toString() to (it.getAsJsonObject("prices")?.getAsJsonObject(b.num("id").toString()) ?: JsonObject()) },
        "price_metadata" to services.filter { it.has("metadata") }.associate { it.num("id").toString() to it.getAsJsonObject("metadata") },
        "error" to null)
}

private fun StandInServer.saveTireService(ctx: Ctx, call: Call): JsonObject {
    need(ctx, "services_manage", "site_settings")
    val point = tireBranches(ctx).firstOrNull { it.num("id") == call.q("tariff_branch_id").toLongOrNull() } ?: refuse(403, "Нет доступа к этой точке")
    val name = call.q("name").trim().ifBlank { refuse(422, "Укажите название работы") }
    val minutes = call.q("estimated_minutes").toLongOrNull()?.takeIf { it in 1..240 } ?: refuse(422, "Укажите время от 1 до 240 минут")
    val percent = amount(call.q("performer_percent"))?.takeIf { it >= BigDecimal.ZERO && it <= BigDecimal(100) } ?: refuse(422, "Процент исполнителю от 0 до 100")
    val id = call.q("id").toLongOrNull() ?: refuse(422, "Некорректная услуга")
    val s = if (id == 0L) obj("id" to nextId("tire_services"), "organization_id" to ctx.org.num("id"), "prices" to JsonObject())
    else tireServices(ctx).firstOrNull { it.num("id") == id } ?: refuse(409, "Услуга не найдена")
    val prices = s.getAsJsonObject("prices") ?: JsonObject().also { s.add("prices", it) }
    fun pricesOf(p: JsonObject) = prices.getAsJsonObject(p.num("id").toString()) ?: JsonObject().also { prices.add(p.num("id").toString(), it) }
    if (call.query.containsKey("rim_from")) {
        // A new per-wheel tariff: unit prices are stored for a set of 4, on this point or on every point.
        val from = call.q("rim_from").toIntOrNull() ?: refuse(422, "Укажите диаметры")
        val to = call.q("rim_to").toIntOrNull()?.takeIf { from <= it && from in RIMS && it in RIMS } ?: refuse(422, "Проверьте диапазон диаметров")
        val points = if (call.q("initial_prices_all_points") == "1") tireBranches(ctx) else listOf(point)
        for (rim in from..to) {
            val unit = amount(call.q("unit_price_r$rim"))?.takeIf { it >= BigDecimal.ZERO } ?: refuse(422, "Проверьте цену R$rim")
            points.forEach { pricesOf(it).put(rim.toString(), plain(unit.multiply(BigDecimal(4)))) }
        }
        s.put("metadata", obj("rim_from" to from, "rim_to" to to, "price_group" to call.q("price_group"), "work_code" to call.q("work_kind")))
    } else {
        for (rim in RIMS) {
            val price = call.query["price_r$rim"] ?: continue
            pricesOf(point).put(rim.toString(), plain(amount(price)?.takeIf { it >= BigDecimal.ZERO } ?: refuse(422, "Проверьте цену R$rim")))
        }
    }
    s.put("name", name); s.put("estimated_minutes", minutes); s.put("performer_percent", plain(percent))
    s.put("is_active", if (call.q("is_active") == "1") 1 else 0)
    if (id == 0L) table("tire_services").add(s)
    return obj("ok" to true, "id" to s.num("id"), "message" to "Тариф сохранён", "error" to null)
}

/** native-screen.php?screen=tire-accruals: what each performer earned on the completed tire jobs of a period. */
internal fun StandInServer.tireAccrualsScreen(ctx: Ctx, call: Call): JsonObject {
    need(ctx, "reports")
    val branches = tireBranches(ctx)
    val filter = call.q("branch").ifBlank { "0" }.toLongOrNull() ?: refuse(422, "Некорректная точка")
    if (filter != 0L && branches.none { it.num("id") == filter }) refuse(403, "Нет доступа к этой точке")
    val employee = call.q("employee").ifBlank { "0" }.toLongOrNull() ?: refuse(422, "Некорректный сотрудник")
    val today = now().toLocalDate().toString()
    val from = call.q("from").ifBlank { today }; val to = call.q("to").ifBlank { today }
    if (runCatching { LocalDate.parse(from); LocalDate.parse(to) }.isFailure || from > to) refuse(422, "Проверьте период")
    val offset = call.q("offset").ifBlank { "0" }.toIntOrNull()?.takeIf { it >= 0 } ?: refuse(422, "Некорректное смещение")
    val points = branches.filter { filter == 0L || it.num("id") == filter }.associateBy { it.num("id") }
    val percents = tireServices(ctx).associate { it.num("id") to it.str("performer_percent") }
    val all = rows("orders").filter { o ->
        o.str("kind") == "tire" && o.str("status") == "completed" && o.num("branch_id") in points &&
            o.str("completed_at").ifBlank { o.str("created_at") }.take(10) in from..to
    }.sortedByDescending { it.str("completed_at").ifBlank { it.str("created_at") } }.flatMap { o ->
        o.objs("service_lines").flatMap { line ->
            val people = line.ids("employee_ids")
            val share = BigDecimal(100).divide(BigDecimal(people.size.coerceAtLeast(1)), 2, RoundingMode.HALF_UP)
            val percent = amount(line.str("performer_percent")) ?: amount(percents[line.num("service_id")]) ?: BigDecimal(40)
            val price = amount(line.str("amount")) ?: BigDecimal.ZERO
            people.map { id ->
                obj("id" to "${o.num("id")}-${line.num("service_id")}-$id", "employee_id" to id, "full_name" to (user(id)?.str("name") ?: "Сотрудник №$id"),
                    "service_name" to line.str("service_name"), "service_amount" to plain(price), "performer_percent" to plain(percent),
                    "share_percent" to plain(share),
                    "salary_amount" to plain(price.multiply(percent).multiply(share).divide(BigDecimal(10_000), 0, RoundingMode.HALF_UP)),
                    "branch_name" to points[o.num("branch_id")]?.str("name"), "tire_job_id" to o.num("id"),
                    "completed_at" to o.str("completed_at").ifBlank { o.str("created_at") })
            }
        }
    }
    val lines = all.filter { employee == 0L || it.num("employee_id") == employee }
    val workers = rows("users").filter { u ->
        u.num("organization_id") == ctx.org.num("id") && u.str("role") == "tire_worker" && branchesOf(u).any { it.num("id") in points }
    }.map { it.num("id") }
    fun salary(list: List<JsonObject>) = plain(list.fold(BigDecimal.ZERO) { sum, it -> sum + (amount(it.str("salary_amount")) ?: BigDecimal.ZERO) })
    return obj("ok" to true, "notice" to "", "branch_filter" to filter, "employee_filter" to employee, "from" to from, "to" to to,
        "next_offset" to (offset + ACCRUALS_PAGE).takeIf { it < lines.size },
        "branches" to branches.map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "employees" to (workers + all.map { it.num("employee_id") }).distinct().map { obj("id" to it, "full_name" to (user(it)?.str("name") ?: "Сотрудник №$it")) },
        "totals" to obj("salary_amount" to salary(lines), "jobs" to lines.map { it.num("tire_job_id") }.distinct().size,
            "employees" to lines.map { it.num("employee_id") }.distinct().size, "lines" to lines.size),
        "summary" to lines.groupBy { it.num("employee_id") }.map { (id, mine) ->
            obj("employee_id" to id, "full_name" to mine.first().str("full_name"), "salary_amount" to salary(mine),
                "jobs" to mine.map { it.num("tire_job_id") }.distinct().size)
        },
        "lines" to lines.drop(offset).take(ACCRUALS_PAGE), "error" to null)
}
