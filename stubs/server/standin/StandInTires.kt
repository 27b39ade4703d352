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

/** One line a performer and service of the completed tire jobs of points in the period, with the performer's pay (accruals, dashboard). */
internal fun StandInServer.tireAccrualLines(ctx: Ctx, points: Map<Long, JsonObject>, from: String, to: String): List<JsonObject> {
    val percents = tireServices(ctx).associate { it.num("id") to it.str("performer_percent") }
    return rows("orders").filter { o ->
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
    val all = tireAccrualLines(ctx, points, from, to)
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

// ---- tire-planner: bookings of the tire points ----
private val BOOKING_MOVES = mapOf("pending" to setOf("confirmed", "cancelled"), "confirmed" to setOf("arrived", "cancelled"), "arrived" to setOf("cancelled"))

private val BOOKING_LABELS = mapOf("requested" to "Новая онлайн-заявка", "confirmed" to "Подтверждена", "arrived" to "Клиент приехал", "cancelled" to "Отменена")

/** A point's schedule: hours (or round the clock), booking step and online booking, with the defaults of a new point. */
private fun schedule(p: JsonObject) = obj("id" to p.num("id"), "name" to p.str("name"), "address" to p.str("address"),
    "open_time" to p.str("open_time").ifBlank { "09:00" }, "close_time" to p.str("close_time").ifBlank { "20:00" },
    "round_the_clock" to p.str("round_the_clock").ifBlank { "0" }, "slot_minutes" to p.str("slot_minutes").ifBlank { "60" },
    "online_enabled" to p.str("online_enabled").ifBlank { "1" })

private fun StandInServer.bookingView(r: JsonObject, points: Map<Long, JsonObject>) = obj("id" to r.num("id"), "branch_id" to r.num("branch_id"),
    "branch_name" to points[r.num("branch_id")]?.str("name"), "starts_at" to r.str("starts_at"), "customer_name" to r.str("customer"),
    "phone" to r.str("phone"), "vehicle_make" to listOf(r.str("make_text"), r.str("model_text")).filter { it.isNotBlank() }.joinToString(" "),
    "plate_number" to r.str("plate"), "status" to if (r.str("status") == "pending") "requested" else r.str("status"),
    "source" to r.str("source").ifBlank { "online" }, "lane" to r.str("lane").ifBlank { "booking" }, "revision" to r.num("revision"),
    "tire_job_id" to r.num("tire_job_id"))

/** native-screen.php?screen=tire-planner (a day of the points' bookings) and tire-online (pending online bookings from today on). */
internal fun StandInServer.tirePlannerScreen(ctx: Ctx, call: Call, online: Boolean): JsonObject {
    need(ctx, "operations")
    val branches = tireBranches(ctx)
    val filter = call.q("branch").ifBlank { "0" }.toLongOrNull() ?: refuse(422, "Некорректная точка")
    if (filter != 0L && branches.none { it.num("id") == filter }) refuse(403, "Нет доступа к этой точке")
    val today = now().toLocalDate().toString()
    val date = if (online) today else call.q("date").ifBlank { today }
    if (runCatching { LocalDate.parse(date) }.isFailure) refuse(422, "Проверьте дату")
    val points = branches.filter { filter == 0L || it.num("id") == filter }.associateBy { it.num("id") }
    val rows = rows("tire_bookings").filter { it.num("branch_id") in points && it.str("status") != "cancelled" }.filter {
        if (online) it.str("status") == "pending" && it.str("starts_at").take(10) >= today else it.str("starts_at").take(10) == date
    }.sortedBy { it.str("starts_at") }
    return obj("ok" to true, "date" to date, "branch_filter" to filter, "truncated" to false,
        "can_create" to true, "can_manage_schedule" to ("reports" in capabilities(ctx.user.str("role"))),
        "branches" to branches.map(::schedule), "status_labels" to BOOKING_LABELS, "appointments" to rows.map { bookingView(it, points) }, "error" to null)
}

/** native-screen.php POST screen=tire-planner: a new booking (save), the point's schedule (settings), a booking's status at its revision. */
internal fun StandInServer.tirePlannerSave(ctx: Ctx, b: JsonObject, f: Map<String, String>): JsonObject {
    need(ctx, "operations")
    if (b.str("business_unit_code") != "tires") refuse(403, "Нет доступа к этой точке")
    when (f["action"]) {
        "status" -> {
            val booking = rows("tire_bookings").firstOrNull { it.num("id") == f["id"]?.toLongOrNull() && it.num("branch_id") == b.num("id") }
                ?: refuse(409, "Запись не найдена")
            if (f["revision"].orEmpty().ifBlank { "0" } != booking.num("revision").toString()) refuse(409, "Запись изменилась. Обновите список")
            val next = f["status"].orEmpty()
            if (next !in BOOKING_MOVES[booking.str("status")].orEmpty()) refuse(409, "Запись нельзя перевести в этот статус")
            booking.put("status", next); booking.put("revision", booking.num("revision") + 1)
            return obj("ok" to true, "id" to booking.num("id"), "status" to next, "revision" to booking.num("revision"), "message" to "Статус записи изменён", "error" to null)
        }
        "settings" -> {
            need(ctx, "reports")
            val round = f["round"] == "1"
            val open = runCatching { java.time.LocalTime.parse(f["open"].orEmpty()) }.getOrNull()
            val close = runCatching { java.time.LocalTime.parse(f["close"].orEmpty()) }.getOrNull()
            if (!round && (open == null || close == null || open >= close)) refuse(422, "Начало работы должно быть раньше закрытия")
            val step = f["step"]?.takeIf { it == "30" || it == "60" } ?: refuse(422, "Шаг записи: 30 или 60 минут")
            if (!round) { b.put("open_time", open.toString()); b.put("close_time", close.toString()) }
            b.put("round_the_clock", if (round) "1" else "0"); b.put("slot_minutes", step); b.put("online_enabled", if (f["online"] == "1") "1" else "0")
            return obj("ok" to true, "message" to "График сохранён", "error" to null)
        }
        "save" -> {
            val start = runCatching { LocalDate.parse(f["date"].orEmpty()).atTime(java.time.LocalTime.parse(f["time"].orEmpty())) }.getOrNull() ?: refuse(422, "Проверьте дату и время")
            val minutes = f["duration"]?.toLongOrNull()?.takeIf { it in 15..240 } ?: refuse(422, "Проверьте длительность")
            val end = start.plusMinutes(minutes)
            val sc = schedule(b)
            val step = sc.num("slot_minutes")
            val opens = if (sc.str("round_the_clock") == "1") java.time.LocalTime.MIDNIGHT else java.time.LocalTime.parse(sc.str("open_time"))
            if (sc.str("round_the_clock") != "1" && (start.toLocalTime() < opens || end.toLocalDate() != start.toLocalDate() || end.toLocalTime() > java.time.LocalTime.parse(sc.str("close_time"))))
                refuse(422, "Точка работает с ${sc.str("open_time")} до ${sc.str("close_time")}: запись должна закончиться до закрытия")
            if (java.time.Duration.between(opens, start.toLocalTime()).toMinutes() % step != 0L) refuse(422, "Время записи должно совпадать с шагом записи ($step минут)")
            val lane = f["lane"]?.takeIf { it == "booking" || it == "live" } ?: "booking"
            if (rows("tire_bookings").any { r ->
                    r.num("branch_id") == b.num("id") && r.str("status") in setOf("pending", "confirmed", "arrived") && r.str("lane").ifBlank { "booking" } == lane &&
                        parseTime(r.str("starts_at"))?.let { s -> s < end && start < s.plusMinutes(r.num("duration").takeIf { it > 0 } ?: 60) } == true
                }) refuse(409, "Это время на посту уже занято")
            val name = f["customer_name"].orEmpty().trim().ifBlank { refuse(422, "Укажите имя клиента") }
            val make = if (f["custom_vehicle"] == "1") f["custom_make"].orEmpty() else rows("makes").firstOrNull { it.num("id") == f["make_id"]?.toLongOrNull() }?.str("name").orEmpty()
            val model = if (f["custom_vehicle"] == "1") f["custom_model"].orEmpty() else rows("models").firstOrNull { it.num("id") == f["model_id"]?.toLongOrNull() }?.str("name").orEmpty()
            val id = nextId("tire_bookings")
            table("tire_bookings").add(obj("id" to id, "branch_id" to b.num("id"), "status" to "confirmed", "source" to "phone", "lane" to lane,
                "customer" to name, "phone" to f["phone"].orEmpty(), "plate" to f["plate_number"].orEmpty(), "make_text" to make, "model_text" to model,
                "starts_at" to start.format(TIME), "duration" to minutes, "notes" to f["notes"].orEmpty(), "revision" to 0, "tire_job_id" to 0))
            return obj("ok" to true, "id" to id, "message" to "Запись создана", "error" to null)
        }
        else -> refuse(422, "Неизвестное действие")
    }
}

// ---- tire-jobs and tire-request: the jobs of a tire point ("orders" rows of kind "tire") ----
private val METHOD_TYPES = mapOf("Наличные" to "cash", "Карта" to "card", "Kaspi" to "kaspi", "Перевод" to "bank")
private val JOB_MOVES = mapOf("start" to setOf("new"), "ready" to setOf("in_progress"), "complete" to setOf("in_progress", "ready"),
    "cancel" to setOf("new", "in_progress", "ready"), "assign_services" to setOf("new", "in_progress", "ready"), "pay" to setOf("completed"))

private fun StandInServer.methods(ctx: Ctx): List<JsonObject> {
    val active = rows("payment_methods").filter { it.num("organization_id") == ctx.org.num("id") && it.str("active") != "false" }
        .mapNotNull { m -> METHOD_TYPES[m.str("name")]?.let { obj("type" to it, "name" to m.str("name")) } }
    return if (active.size >= 2) active + obj("type" to "complex", "name" to "Несколько способов") else active
}
private fun StandInServer.tireWorkers(ctx: Ctx, b: JsonObject) = rows("users").filter {
    it.num("organization_id") == ctx.org.num("id") && it.str("role") == "tire_worker" && branchesOf(it).any { x -> x.num("id") == b.num("id") }
}
private fun paymentStatus(o: JsonObject) = when {
    o.num("company_id") > 0 && o.str("payment_method") == "company" -> "company_due"
    o.num("paid") > 0 && o.num("paid") >= o.num("total_amount") -> "paid"
    else -> "unpaid"
}

private fun StandInServer.jobView(o: JsonObject): JsonObject {
    val lines = o.objs("service_lines")
    val people = lines.flatMap { it.ids("employee_ids") }.distinct()
    fun name(id: Long) = user(id)?.str("name") ?: "Сотрудник №$id"
    return obj("id" to o.num("id"), "branch_id" to o.num("branch_id"), "status" to o.str("status"), "payment_status" to paymentStatus(o),
        "company_id" to o.num("company_id"), "company_name" to (rows("companies").firstOrNull { it.num("id") == o.num("company_id") }?.str("name") ?: ""),
        "plate_number" to o.str("plate"), "full_name" to o.str("customer"), "phone" to o.str("phone"),
        "make_text" to o.str("make_text"), "model_text" to o.str("model_text"), "service_lane" to o.str("service_lane").ifBlank { "live" },
        "total_amount" to o.num("total_amount"), "services" to lines.joinToString("||") { it.str("service_name") },
        "employees" to people.joinToString(", ", transform = ::name), "employee_ids" to people.joinToString(","),
        "service_assignment_revision" to o.num("assignment_revision"),
        "service_performers" to lines.map { l ->
            val id = l.ids("employee_ids").singleOrNull()
            obj("service_id" to l.num("service_id"), "service_name" to l.str("service_name"), "employee_id" to (id ?: ""),
                "full_name" to (id?.let(::name) ?: ""), "price" to l.num("amount"), "performer_percent" to l.str("performer_percent"))
        },
        "salary_total" to lines.sumOf { l -> l.num("amount") * l.num("performer_percent") / 100 })
}

/** native-screen.php?screen=tire-jobs: the point's jobs, newest first. */
internal fun StandInServer.tireJobsScreen(ctx: Ctx, b: JsonObject): JsonObject {
    need(ctx, "operations")
    val jobs = rows("orders").filter { it.str("kind") == "tire" && it.num("branch_id") == b.num("id") }.sortedByDescending { it.num("id") }
    return obj("ok" to true, "jobs" to jobs.map { jobView(it) }, "can_control" to true, "can_pay" to ("reports" in capabilities(ctx.user.str("role"))),
        "payment_methods" to methods(ctx), "service_assignment_supported" to true,
        "status_labels" to obj("new" to "Новая", "in_progress" to "В работе", "ready" to "Готово к выдаче", "completed" to "Выполнено", "cancelled" to "Отменено"),
        "assignment_workers" to tireWorkers(ctx, b).map { obj("id" to it.num("id"), "full_name" to it.str("name")) }, "error" to null)
}

/** native-screen.php?screen=tire-request: the new job form (services with per-rim prices of this point, workers, companies). */
internal fun StandInServer.tireRequestForm(ctx: Ctx, b: JsonObject): JsonObject {
    need(ctx, "operations")
    val services = tireServices(ctx).filter { it.num("is_active") == 1L }
    return obj("ok" to true, "services" to services.map { s ->
        val prices = s.getAsJsonObject("prices")?.getAsJsonObject(b.num("id").toString()) ?: JsonObject()
        obj("id" to s.num("id"), "name" to s.str("name"), "performer_percent" to s.num("performer_percent"),
            "wheel_prices" to prices.keySet().associateWith { obj("price" to prices[it].asLong, "minutes" to s.num("estimated_minutes")) })
    }, "price_metadata" to services.filter { it.has("metadata") }.associate { it.num("id").toString() to it.getAsJsonObject("metadata") },
        "workers" to tireWorkers(ctx, b).map { obj("id" to it.num("id"), "full_name" to it.str("name")) },
        "makes" to rows("makes").map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "models" to rows("models").map { obj("id" to it.num("id"), "make_id" to it.num("make_id"), "name" to it.str("name"), "vehicle_type_id" to it.num("vehicle_type_id")) },
        "vehicle_types" to rows("vehicle_types").map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "companies" to rows("companies").filter { it.num("organization_id") == ctx.org.num("id") }.map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "error" to null)
}

private fun StandInServer.assign(ctx: Ctx, b: JsonObject, ids: List<Long>, f: Map<String, String>): Map<Long, Long> = ids.associateWith { id ->
    val worker = f["service_employee_ids[$id]"]?.toLongOrNull() ?: refuse(422, "Назначьте исполнителя каждой услуге")
    if (tireWorkers(ctx, b).none { it.num("id") == worker }) refuse(422, "Исполнитель не работает на этой точке")
    worker
}

/** Saves of tire-request (create) and tire-jobs (start, ready, complete, pay, cancel, assign_services). */
internal fun StandInServer.tireJobAction(ctx: Ctx, b: JsonObject, action: String, f: Map<String, String>): JsonObject {
    if (action == "create") {
        val rim = f["rim"]?.toIntOrNull()?.takeIf { it in RIMS } ?: refuse(422, "Укажите диаметр колёс")
        val wheels = f["wheels"]?.toIntOrNull()?.takeIf { it in 1..6 } ?: refuse(422, "Проверьте количество колёс")
        val ids = f["service_ids"].orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }.distinct().ifEmpty { refuse(422, "Выберите хотя бы одну услугу") }
        val workers = if (f["service_assignments_enabled"] == "1") assign(ctx, b, ids, f) else emptyMap()
        val lines = ids.map { id ->
            val s = tireServices(ctx).firstOrNull { it.num("id") == id && it.num("is_active") == 1L } ?: refuse(422, "Услуга больше недоступна")
            val set = s.getAsJsonObject("prices")?.getAsJsonObject(b.num("id").toString())?.get(rim.toString())?.asLong ?: refuse(422, "Нет тарифа R$rim: ${s.str("name")}")
            val quantity = f["service_quantities[$id]"]?.toIntOrNull() ?: wheels
            obj("service_id" to id, "service_name" to s.str("name"), "amount" to plain(BigDecimal(set * quantity).divide(BigDecimal(4), 0, RoundingMode.HALF_UP)),
                "performer_percent" to s.num("performer_percent"), "employee_ids" to listOfNotNull(workers[id]))
        }
        val id = nextId("orders")
        rows("tire_bookings").firstOrNull { it.num("id") == f["appointment_id"]?.toLongOrNull() && it.num("branch_id") == b.num("id") }?.put("tire_job_id", id)
        table("orders").add(obj("id" to id, "kind" to "tire", "branch_id" to b.num("id"), "status" to "new", "customer" to f["customer_name"].orEmpty().trim(),
            "phone" to f["phone"].orEmpty(), "plate" to f["plate_number"].orEmpty(), "plate_format" to f["plate_format"].orEmpty(),
            "make_text" to f["make_text"].orEmpty(), "model_text" to f["model_text"].orEmpty(), "service_lane" to f["lane"].orEmpty(),
            "company_id" to (f["company_id"]?.toLongOrNull() ?: 0), "rim" to rim, "wheels" to wheels, "appointment_id" to (f["appointment_id"]?.toLongOrNull() ?: 0),
            "total_amount" to lines.sumOf { it.num("amount") }, "paid" to 0, "payment_method" to "", "service_lines" to lines, "created_at" to stamp()))
        return obj("ok" to true, "error" to null, "order_id" to id, "order_no" to "Ш-$id")
    }
    val o = rows("orders").firstOrNull { it.num("id") == (f["job_id"] ?: f["id"])?.toLongOrNull() && it.str("kind") == "tire" && it.num("branch_id") == b.num("id") }
        ?: refuse(409, "Заявка не найдена")
    if (o.str("status") !in JOB_MOVES[action].orEmpty()) refuse(409, "Заявка в статусе «${o.str("status")}» — действие недоступно")
    val lines = o.objs("service_lines")
    when (action) {
        "start" -> { if (lines.any { it.ids("employee_ids").isEmpty() }) refuse(409, "Назначьте исполнителей"); o.put("status", "in_progress") }
        "ready" -> o.put("status", "ready")
        "cancel" -> o.put("status", "cancelled")
        "assign_services" -> {
            if (f["assignment_revision"].orEmpty().ifBlank { "0" } != o.num("assignment_revision").toString()) refuse(409, "Заявка изменилась. Обновите список")
            val workers = assign(ctx, b, lines.map { it.num("service_id") }, f)
            lines.forEach { it.put("employee_ids", listOf(workers.getValue(it.num("service_id")))) }
            o.put("assignment_revision", o.num("assignment_revision") + 1)
        }
        else -> {
            val method = f["payment_method"].orEmpty()
            when {
                method == "company" -> if (o.num("company_id") == 0L) refuse(422, "Заявка не относится к компании")
                method == "unpaid" -> if (action == "pay") refuse(422, "Выберите способ оплаты")
                method == "complex" -> {
                    val parts = runCatching { com.google.gson.JsonParser.parseString(f["payment_split_json"].orEmpty()).asJsonArray.map { it.asJsonObject } }.getOrNull()
                        ?: refuse(422, "Укажите части оплаты")
                    val sum = parts.fold(BigDecimal.ZERO) { s, p -> s + (amount(p.str("amount")) ?: BigDecimal.ZERO) }
                    if (parts.size < 2 || sum.compareTo(BigDecimal(o.num("total_amount"))) != 0) refuse(422, "Сумма частей не совпадает с итогом заявки")
                    o.put("payment_split", parts)
                }
                methods(ctx).none { it.str("type") == method } -> refuse(422, "Выберите способ оплаты")
            }
            if (action == "complete") { o.put("status", "completed"); o.put("completed_at", stamp()) }
            o.put("payment_method", method)
            if (method != "unpaid" && method != "company") { o.put("paid", o.num("total_amount")); o.put("paid_at", stamp()) }
        }
    }
    return obj("ok" to true, "error" to null, "order_id" to o.num("id"), "status" to o.str("status"), "payment_status" to paymentStatus(o))
}

// ---- owner-points: the organization's branches (points) and business units ----
private fun StandInServer.units(ctx: Ctx) = rows("business_units").filter { it.num("organization_id") == ctx.org.num("id") }

/** native-screen.php?screen=owner-points: units, and points with the unit their business_unit_code names. */
internal fun StandInServer.ownerPointsScreen(ctx: Ctx): JsonObject {
    need(ctx, "business_units_manage")
    val units = units(ctx)
    return obj("ok" to true, "units" to units.map {
        obj("id" to it.num("id"), "name" to it.str("name"), "code" to it.str("code"), "public_host" to it.str("public_host"), "is_active" to it.num("is_active"))
    }, "branches" to rows("branches").filter { it.num("organization_id") == ctx.org.num("id") }.map { p ->
        obj("id" to p.num("id"), "name" to p.str("name"), "address" to p.str("address"), "phone" to p.str("phone"),
            "is_active" to (if (p.str("is_active") == "0") 0 else 1), "business_unit_id" to units.firstOrNull { it.str("code") == p.str("business_unit_code") }?.num("id"))
    }, "error" to null)
}

/** native-screen.php POST screen=owner-points: save_unit and save_branch (id 0 adds one). */
internal fun StandInServer.ownerPointsSave(ctx: Ctx, f: Map<String, String>): JsonObject {
    need(ctx, "business_units_manage")
    val id = f["id"]?.toLongOrNull() ?: refuse(422, "Некорректная запись")
    val name = f["name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название") }
    val active = if (f["is_active"] == "1") 1 else 0
    when (f["action"]) {
        "save_unit" -> {
            val code = f["code"].orEmpty().trim().lowercase().ifBlank { refuse(422, "Укажите код направления") }
            if (!code.matches(Regex("[a-z0-9_-]{2,40}"))) refuse(422, "Код: латинские буквы, цифры, - и _")
            if (units(ctx).any { it.str("code") == code && it.num("id") != id }) refuse(409, "Направление с этим кодом уже есть")
            val unit = if (id == 0L) obj("id" to nextId("business_units"), "organization_id" to ctx.org.num("id")).also { table("business_units").add(it) }
            else units(ctx).firstOrNull { it.num("id") == id } ?: refuse(409, "Направление не найдено")
            if (id != 0L && unit.str("code") != code) rows("branches").filter { it.num("organization_id") == ctx.org.num("id") && it.str("business_unit_code") == unit.str("code") }
                .forEach { it.put("business_unit_code", code) }
            unit.put("name", name); unit.put("code", code); unit.put("public_host", f["public_host"].orEmpty().trim()); unit.put("is_active", active)
            return obj("ok" to true, "id" to unit.num("id"), "message" to "Направление сохранено", "error" to null)
        }
        "save_branch" -> {
            val unit = units(ctx).firstOrNull { it.num("id") == f["business_unit_id"]?.toLongOrNull() } ?: refuse(422, "Выберите направление")
            val address = f["address"].orEmpty().trim().ifBlank { refuse(422, "Укажите адрес") }
            val phone = f["phone"].orEmpty().trim()
            if (phone.isNotEmpty() && phone.count(Char::isDigit) !in 10..15) refuse(422, "Проверьте телефон точки")
            val point = if (id == 0L) obj("id" to nextId("branches"), "organization_id" to ctx.org.num("id")).also { table("branches").add(it) }
            else rows("branches").firstOrNull { it.num("id") == id && it.num("organization_id") == ctx.org.num("id") } ?: refuse(409, "Точка не найдена")
            point.put("name", name); point.put("address", address); point.put("phone", phone); point.put("business_unit_code", unit.str("code")); point.put("is_active", active)
            return obj("ok" to true, "id" to point.num("id"), "message" to "Точка сохранена", "error" to null)
        }
        else -> refuse(422, "Неизвестное действие")
    }
}
