// Stand-in for the app's backend, used by tests and the start command: the car wash, clients,
// queued offline operations (web-sync.php, native-screen.php) and the tire dashboard, worked on
// the in-memory state of StandInServer. Records missing from that state are refused with 409, so
// the app's outbox rejects the row instead of retrying it forever.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.time.LocalDate

private typealias Fields = Map<String, String>

/** Endpoints of the workspace; null when [call] names none of them. */
internal fun StandInServer.wash(ctx: Ctx, call: Call): JsonObject? {
    fun only(m: String) { if (call.method != m) refuse(405, "Метод не поддерживается") }
    return when (call.name) {
        "workspace.php" -> { only("GET"); workspace(ctx, call) }
        "dashboard.php" -> { only("GET"); dashboard(branch(ctx, call)) }
        "notifications.php" -> { only("GET"); notifications(ctx, branch(ctx, call)) }
        "request.php" -> if (call.method == "GET") requestForm(ctx, branch(ctx, call)) else { only("POST"); submitRequest(ctx, call) }
        "admin.php" -> if (call.method == "GET") adminData(ctx, branch(ctx, call)) else { only("POST"); adminAction(ctx, call) }
        "web-sync.php" -> {
            only("POST")
            val b = branch(ctx, call)
            val pairs = decodeForm(call.jsonBody().str("form").ifBlank { refuse(422, "Пустая операция") })
            once(ctx, b, "web-sync", pairs) { washAction(ctx, b, pairs) }
        }
        "native-screen.php" -> if (call.method == "GET") nativeScreen(ctx, call) else { only("POST"); nativeSave(ctx, call) }
        "client-lookup.php" -> { only("GET"); lookup(ctx, call) }
        "intake-ai.php" -> { only("POST"); intakeAi(ctx, call) }
        "native-voice.php" -> { only("POST"); nativeVoice(ctx, call) }
        else -> null
    }
}

/** Runs an operation once per operation_id: a replay gets the first answer back. */
internal fun StandInServer.once(ctx: Ctx, b: JsonObject, screen: String, pairs: List<Pair<String, String>>, block: () -> JsonObject): JsonObject {
    val op = pairs.lastOrNull { it.first == "operation_id" }?.second.orEmpty()
    val key = "${ctx.org.num("id")}:$op"
    if (op.isNotBlank()) results[key]?.let { return it }
    val reply = block()
    if (op.isNotBlank()) results[key] = reply
    table("operations").add(obj("operation_id" to op, "screen" to screen, "action" to pairs.toMap()["action"], "branch_id" to b.num("id"),
        "user_id" to ctx.user.num("id"), "at" to stamp(), "fields" to pairs.toMap()))
    return reply
}

// ---- catalog ----
internal fun StandInServer.byId(name: String, id: Long) = rows(name).firstOrNull { it.num("id") == id && id > 0 }
private fun StandInServer.bays(b: JsonObject) = rows("bays").filter { it.num("branch_id") == b.num("id") }
internal fun StandInServer.companies(ctx: Ctx) = rows("companies").filter { it.num("organization_id") == ctx.org.num("id") }
internal fun StandInServer.price(service: JsonObject, type: Long): Long? =
    rows("prices").firstOrNull { it.num("service_id") == service.num("id") && it.num("vehicle_type_id") == type }?.num("price")
        ?: service.num("price").takeIf { it > 0 }
internal fun StandInServer.queueOf(b: JsonObject) = rows("queue").filter { it.num("branch_id") == b.num("id") }.sortedBy { it.num("id") }
internal fun StandInServer.staff(ctx: Ctx, b: JsonObject) =
    rows("users").filter { it.num("organization_id") == ctx.org.num("id") && it.str("role") in performers && branchesOf(it).any { x -> x.num("id") == b.num("id") } }
private fun options(list: List<JsonObject>) = list.map { obj("id" to it.num("id"), "name" to it.str("name"), "available" to 1) }
private fun StandInServer.services() = rows("services").map {
    obj("id" to it.num("id"), "name" to it.str("name"), "category" to it.str("category"), "price" to it.num("price"), "duration_minutes" to it.num("duration_minutes"))
}
private fun StandInServer.prices() = rows("prices").map { obj("service_id" to it.num("service_id"), "vehicle_type_id" to it.num("vehicle_type_id"), "price" to it.num("price")) }

private fun money(text: String?): BigDecimal? = text?.trim()?.replace(" ", "")?.replace(',', '.')?.toBigDecimalOrNull()
private fun minor(text: String?): Long? = money(text)?.movePointRight(2)?.toLong()
internal fun digits(s: String) = s.filter(Char::isDigit)
internal fun plate(s: String) = s.uppercase().filter { !it.isWhitespace() }

// ---- queue rows as the app reads them ----
private fun settled(r: JsonObject) = r.str("payment_status") == "paid" || r.str("payment_status") == "company_due"
private fun remaining(r: JsonObject) = if (settled(r)) 0L else maxOf(0L, r.num("amount") * 100 - r.num("paid_minor"))

private fun item(r: JsonObject) = obj(
    "id" to r.num("id"), "name" to "", "status" to r.str("status"), "plate" to r.str("plate"),
    "vehicle" to listOf(r.str("make_text"), r.str("model_text")).filter { it.isNotBlank() }.joinToString(" "),
    "customer" to r.str("customer"), "phone" to r.str("phone"), "services" to r.str("services"), "washer" to r.str("washer"),
    "amount" to r.num("amount"), "customer_id" to r.num("customer_id"), "session_id" to r.get("session_id"), "queue_id" to r.num("id"),
    "payment_status" to r.str("payment_status"), "payment_method" to r.str("payment_method"), "company_id" to r.num("company_id"),
    "finance_managed" to true, "payment_remaining_minor" to remaining(r), "online_booking" to (r.str("online_booking") == "true"),
    "vehicle_review_id" to if (r.str("vehicle_review_status") == "pending") r.num("id") else 0, "vehicle_review_status" to r.str("vehicle_review_status"),
    "vehicle_review_required" to (r.str("vehicle_review_status") == "pending"),
    "submitted_make" to r.str("make_text"), "submitted_model" to r.str("model_text"), "submitted_vehicle_type_id" to r.num("vehicle_type_id"),
    "started_at" to r.get("started_at"), "estimated_end_at" to r.get("estimated_end_at"),
    "estimated_minutes" to r.num("estimated_minutes"), "completed_at" to r.get("completed_at"),
)

private fun StandInServer.workspace(ctx: Ctx, call: Call): JsonObject {
    val b = branch(ctx, call)
    val rows = queueOf(b)
    val today = now().toLocalDate().toString()
    val items = when (call.q("section")) {
        "bays" -> bays(b).map { bay ->
            val r = rows.firstOrNull { it.str("status") == "washing" && it.num("bay_id") == bay.num("id") }
            if (r == null) obj("id" to bay.num("id"), "name" to bay.str("name"), "status" to "free", "session_id" to null, "queue_id" to null)
            else item(r).apply { put("id", bay.num("id")); put("name", bay.str("name")) }
        }
        "requests" -> rows.filter { r ->
            r.str("status") in setOf("waiting", "washing") || r.str("status") == "completed" && (!settled(r) || r.str("completed_at").startsWith(today))
        }.map(::item)
        "clients" -> clients(ctx, call.q("q"))
        else -> refuse(422, "Неизвестный раздел")
    }
    val done = rows.filter { it.str("status") == "completed" && it.str("completed_at").startsWith(today) }
    val revenue = done.sumOf { it.num("paid_minor") } / 100
    return obj("ok" to true, "branch" to apiBranch(b), "items" to items,
        "summary" to obj("revenue" to revenue, "washes" to done.size, "average" to if (done.isEmpty()) 0 else revenue / done.size,
            "customers" to done.map { it.num("customer_id") }.filter { it > 0 }.distinct().size),
        "services" to rows("services").map { obj("id" to it.num("id"), "name" to it.str("name"), "amount" to it.num("price"), "status" to it.str("category")) },
        "error" to null)
}

private fun StandInServer.clients(ctx: Ctx, query: String): List<JsonObject> {
    val q = query.trim().lowercase()
    val visits = rows("queue").filter { it.str("status") != "cancelled" }
    return rows("clients").filter { it.num("organization_id") == ctx.org.num("id") }.filter { c ->
        q.isEmpty() || c.str("name").lowercase().contains(q) || (digits(q).length >= 3 && digits(c.str("phone")).contains(digits(q))) ||
            c.objs("vehicles").any { plate(it.str("plate_number")).contains(plate(q)) }
    }.map { c ->
        val mine = visits.filter { it.num("customer_id") == c.num("id") }
        val car = c.objs("vehicles").firstOrNull()
        obj("id" to c.num("id"), "customer_id" to c.num("id"), "name" to c.str("name"), "customer" to c.str("name"), "phone" to c.str("phone"),
            "plate" to car?.str("plate_number").orEmpty(),
            "vehicle" to listOfNotNull(car?.str("make_text"), car?.str("model_text")).filter { it.isNotBlank() }.joinToString(" "),
            "visits" to mine.size, "count" to mine.size, "vehicles" to c.objs("vehicles").size,
            "spent" to mine.sumOf { it.num("paid_minor") } / 100, "accrual_count" to 0,
            "debt" to mine.filter { it.str("status") == "completed" }.sumOf { remaining(it) } / 100)
    }
}

private fun StandInServer.dashboard(b: JsonObject): JsonObject {
    val rows = queueOf(b)
    val today = now().toLocalDate().toString()
    return obj("ok" to true, "branch" to apiBranch(b), "stats" to obj(
        "in_bays" to rows.count { it.str("status") == "washing" },
        "waiting" to rows.count { it.str("status") == "waiting" },
        "ready_today" to rows.count { it.str("status") == "completed" && it.str("completed_at").startsWith(today) }), "error" to null)
}

/** One item per wash whose estimated end is within the saved lead minutes (5 by default) or already past. */
private fun StandInServer.notifications(ctx: Ctx, b: JsonObject): JsonObject {
    val n = notifySettings(ctx)
    val items = queueOf(b).filter { it.str("status") == "washing" }.mapNotNull { r ->
        val end = parseTime(r.str("estimated_end_at")) ?: return@mapNotNull null
        val left = java.time.Duration.between(now(), end).seconds
        if (left > n.num("lead_minutes") * 60) return@mapNotNull null
        val bay = byId("bays", r.num("bay_id"))?.str("name") ?: "Бокс"
        obj("id" to r.num("session_id"), "title" to "$bay · ${r.str("plate").ifBlank { "Без номера" }}",
            "message" to if (left > 0) "Мойка заканчивается через ${(left + 59) / 60} мин" else "Время мойки вышло ${-left / 60} мин назад",
            "seconds_remaining" to left)
    }
    return obj("ok" to true, "enabled" to (n.str("enabled") == "true"), "allowed" to (ctx.user.str("role") == "owner" || ctx.user.str("role") in n.getAsJsonArray("roles").map { it.asString }),
        "repeat_minutes" to n.num("repeat_minutes"), "sound" to (n.str("sound") == "true"), "vibration" to (n.str("vibration") == "true"),
        "until_ready" to (n.str("until_ready") == "true"), "items" to items, "error" to null)
}

private fun StandInServer.requestForm(ctx: Ctx, b: JsonObject) = obj(
    "ok" to true, "version" to db.num("config_version"), "title" to "Новая заявка", "branch" to apiBranch(b),
    "sections" to listOf(obj("id" to "client", "title" to "Клиент", "subtitle" to "Имя и телефон"),
        obj("id" to "vehicle", "title" to "Автомобиль", "subtitle" to "Госномер, марка и модель"),
        obj("id" to "services", "title" to "Услуги", "subtitle" to "Пакет мойки и дополнительные услуги")),
    "service_categories" to (db.getAsJsonObject("service_categories") ?: JsonObject()),
    "vehicle_types" to options(rows("vehicle_types")), "makes" to rows("makes").map { obj("id" to it.num("id"), "name" to it.str("name")) },
    "models" to rows("models").map { obj("id" to it.num("id"), "make_id" to it.num("make_id"), "name" to it.str("name"), "vehicle_type_id" to it.num("vehicle_type_id")) },
    "services" to services(), "prices" to prices(), "bays" to options(bays(b)),
    "companies" to companies(ctx).map { obj("id" to it.num("id"), "name" to it.str("name")) }, "error" to null)

private fun StandInServer.adminData(ctx: Ctx, b: JsonObject): JsonObject {
    val rows = queueOf(b)
    val busyBays = rows.filter { it.str("status") == "washing" }.map { it.num("bay_id") }.toSet()
    val busyStaff = rows.filter { it.str("status") == "washing" }.map { it.str("washer") }.toSet()
    return obj("ok" to true, "branch" to apiBranch(b), "vehicle_types" to options(rows("vehicle_types")), "services" to services(),
        "prices" to prices(), "bays" to bays(b).map { obj("id" to it.num("id"), "name" to it.str("name"), "available" to if (it.num("id") in busyBays) 0 else 1) },
        "washers" to staff(ctx, b).map { obj("id" to it.num("id"), "name" to it.str("name"), "available" to if (it.str("name") in busyStaff) 0 else 1) },
        "queue" to rows.filter { it.str("status") in setOf("waiting", "washing") }.map {
            obj("id" to it.num("id"), "status" to it.str("status"), "amount" to it.num("amount"), "estimated_minutes" to it.num("estimated_minutes"),
                "customer" to it.str("customer"), "phone" to it.str("phone"), "plate" to it.str("plate"), "make_text" to it.str("make_text"),
                "model_text" to it.str("model_text"), "services" to it.str("services"))
        }, "error" to null)
}

/** request.php POST (RequestSubmit JSON) adds a queue row like add_queue. */
private fun StandInServer.submitRequest(ctx: Ctx, call: Call): JsonObject {
    val b = branch(ctx, call)
    val j = call.jsonBody()
    val f = mutableMapOf("action" to "add_queue", "customer_name" to j.str("customer_name"), "phone" to j.str("phone"), "plate_kind" to "kz",
        "plate_number" to j.str("plate"), "make_id" to j.str("make_id"), "model_id" to j.str("model_id"),
        "vehicle_type_id" to j.str("vehicle_type_id"), "notes" to j.str("notes"))
    if (j.str("phone").isBlank()) f["no_phone"] = "1"
    if (j.str("scheduled_enabled") == "true") { f["scheduled_enabled"] = "1"; f["scheduled_at"] = j.str("scheduled_at"); f["reserved_bay_id"] = j.str("reserved_bay_id") }
    return addQueue(ctx, b, f, j.getAsJsonArray("service_ids")?.map { it.asLong }.orEmpty())
}

/** admin.php POST (AdminActionRequest JSON): the same wash actions as web-sync.php. */
private fun StandInServer.adminAction(ctx: Ctx, call: Call): JsonObject {
    val b = branch(ctx, call)
    val j = call.jsonBody()
    val rename = mapOf("plate" to "plate_number", "make" to "make_text", "model" to "model_text", "amount" to "total_amount", "washer_id" to "employee_id")
    val pairs = j.entrySet().filter { it.key != "service_ids" && !it.value.isJsonNull }.map { (rename[it.key] ?: it.key) to it.value.asString } +
        j.getAsJsonArray("service_ids")?.map { "service_ids[]" to it.asString }.orEmpty()
    return washAction(ctx, b, pairs)
}

// ---- wash actions (web-sync.php form) ----
private fun StandInServer.washAction(ctx: Ctx, b: JsonObject, pairs: List<Pair<String, String>>): JsonObject {
    val f = pairs.toMap()
    val action = f["action"].orEmpty()
    if (action == "add_queue") return addQueue(ctx, b, f, pairs.filter { it.first == "service_ids[]" }.mapNotNull { it.second.toLongOrNull() })
    if (action !in setOf("start_wash", "complete", "park_unpaid", "finish_wash", "cancel_queue", "settle_parked_payment", "set_queue_company", "extend_wash", "edit_wash"))
        refuse(422, "Неизвестное действие: ${action.ifBlank { "—" }}")
    val r = target(b, f)
    val status = r.str("status")
    if (status == "cancelled") refuse(409, "Заявка уже отменена")
    val message = when (action) {
        "start_wash" -> {
            if (status != "waiting") refuse(409, if (status == "washing") "Машина уже в боксе" else "Заявка уже закрыта")
            val bay = bays(b).firstOrNull { it.num("id") == f["bay_id"]?.toLongOrNull() } ?: refuse(422, "Выберите бокс")
            if (queueOf(b).any { it.str("status") == "washing" && it.num("bay_id") == bay.num("id") }) refuse(409, "${bay.str("name")} занят")
            val minutes = (f["minutes"]?.toLongOrNull() ?: r.num("estimated_minutes")).coerceIn(1, 600)
            val worker = f["employee_name"]?.takeIf { it.isNotBlank() }
                ?: staff(ctx, b).firstOrNull { it.num("id") == (f["employee_id"] ?: f["washer_id"])?.toLongOrNull() }?.str("name") ?: ""
            r.put("session_id", nextId("queue", "session_id"))
            r.put("status", "washing"); r.put("bay_id", bay.num("id")); r.put("washer", worker); r.put("estimated_minutes", minutes)
            r.put("started_at", stamp()); r.put("estimated_end_at", now().plusMinutes(minutes).format(TIME))
            "Машина в боксе: ${bay.str("name")}"
        }
        "complete", "park_unpaid", "finish_wash" -> {
            if (status != "washing") refuse(409, if (status == "waiting") "Машина ещё не в боксе" else "Мойка уже завершена")
            // Finished and paid on a copy: a refused payment leaves the row as it was.
            val done = r.deepCopy()
            f["total_amount"]?.let { money(it) }?.let { if (it.signum() < 0) refuse(422, "Проверьте сумму"); done.put("amount", it.toLong()) }
            done.put("status", "completed"); done.put("completed_at", stamp())
            pay(ctx, done, if (action == "complete") f["payment_method"] ?: "cash" else "deferred", f)
            done.entrySet().forEach { (key, value) -> r.add(key, value) }
            if (settled(r)) "Мойка завершена" else "Машина на парковке, ожидает оплату"
        }
        "cancel_queue" -> {
            if (status != "waiting") refuse(409, if (status == "washing") "Машина уже в боксе. Сначала завершите мойку" else "Заявка уже закрыта")
            r.put("status", "cancelled"); "Заявка отменена"
        }
        "settle_parked_payment" -> {
            if (status != "completed") refuse(409, "Мойка ещё не завершена")
            if (settled(r)) refuse(409, "Оплата уже закрыта")
            f["total_amount"]?.let { money(it) }?.let { r.put("amount", it.toLong()) }
            pay(ctx, r, f["payment_method"]?.takeIf { it.isNotBlank() } ?: "cash", f)
            "Оплата принята"
        }
        "set_queue_company" -> {
            val c = companies(ctx).firstOrNull { it.num("id") == f["company_id"]?.toLongOrNull() } ?: refuse(422, "Выберите компанию")
            r.put("company_id", c.num("id"))
            if (status == "completed" && r.str("payment_status") != "paid") pay(ctx, r, "company", f)
            "Машина закреплена за компанией ${c.str("name")}"
        }
        "edit_wash" -> editWash(ctx, b, r, pairs)
        else -> { // extend_wash
            if (status != "washing") refuse(409, "Машина не в боксе")
            val add = (f["add_minutes"] ?: f["minutes"])?.toLongOrNull()?.takeIf { it in 5..180 } ?: refuse(422, "Продлить можно на 5–180 минут")
            val end = parseTime(r.str("estimated_end_at")) ?: now()
            r.put("estimated_end_at", end.plusMinutes(add).format(TIME)); r.put("estimated_minutes", r.num("estimated_minutes") + add)
            "Время мойки продлено на $add мин"
        }
    }
    return reply(r, message)
}

private fun reply(r: JsonObject, message: String) = obj("ok" to true, "message" to message, "error" to null, "queue_id" to r.num("id"),
    "session_id" to r.get("session_id"), "amount" to r.num("amount"), "minutes" to r.num("estimated_minutes"))

private fun StandInServer.target(b: JsonObject, f: Fields): JsonObject {
    val session = f["session_id"]?.toLongOrNull() ?: 0L
    val queue = f["queue_id"]?.toLongOrNull() ?: 0L
    return when {
        session > 0 -> queueOf(b).firstOrNull { it.num("session_id") == session } ?: refuse(409, "Сеанс мойки не найден")
        queue > 0 -> queueOf(b).firstOrNull { it.num("id") == queue } ?: refuse(409, "Заявка не найдена")
        else -> refuse(422, "Не указана заявка")
    }
}

/** Settles a finished wash by [method]: a company debt, left unpaid (parking), or paid in full. */
private fun StandInServer.pay(ctx: Ctx, r: JsonObject, method: String, f: Fields) {
    when (method) {
        "company" -> {
            val c = companies(ctx).firstOrNull { it.num("id") == (f["company_id"]?.toLongOrNull() ?: r.num("company_id")) } ?: refuse(422, "Выберите компанию")
            r.put("company_id", c.num("id")); r.put("payment_method", "company"); r.put("payment_status", "company_due")
        }
        "deferred", "unpaid" -> if (r.num("company_id") > 0) pay(ctx, r, "company", f) else r.put("payment_status", if (r.num("paid_minor") > 0) "partial" else "unpaid")
        // Nothing left to take: a company order goes to its account, a prepaid one is closed as paid.
        "paid" -> when {
            r.num("company_id") > 0 -> pay(ctx, r, "company", f)
            remaining(r) > 0 -> refuse(422, "Заявка оплачена не полностью")
            else -> r.put("payment_status", "paid")
        }
        "cash", "card", "kaspi", "bank", "transfer", "qr", "complex" -> {
            if (method == "complex") {
                val parts = runCatching { JsonParser.parseString(f["payment_split_json"].orEmpty()).asJsonArray.map { it.asJsonObject } }.getOrNull()
                    ?: refuse(422, "Укажите части оплаты")
                if (parts.size < 2 || parts.sumOf { minor(it.str("amount")) ?: 0L } != remaining(r)) refuse(422, "Сумма частей не равна итогу")
                r.add("payment_split", JsonArray().apply { parts.forEach(::add) })
            }
            r.put("paid_minor", r.num("amount") * 100); r.put("payment_method", method); r.put("payment_status", "paid")
        }
        else -> refuse(422, "Неизвестный способ оплаты")
    }
}

private fun StandInServer.addQueue(ctx: Ctx, b: JsonObject, f: Fields, serviceIds: List<Long>): JsonObject {
    val company = if (f.containsKey("is_company") || (f["company_id"]?.toLongOrNull() ?: 0) > 0)
        companies(ctx).firstOrNull { it.num("id") == f["company_id"]?.toLongOrNull() } ?: refuse(422, "Выберите компанию") else null
    val kind = f["plate_kind"]?.ifBlank { null } ?: "kz"
    val plate = plate(f["plate_number"].orEmpty())
    val name = company?.str("name") ?: f["customer_name"].orEmpty().trim().ifBlank { plate }
    if (name.isBlank()) refuse(422, "Укажите имя клиента или госномер")
    val phone = if (company != null) "" else f["phone"].orEmpty().trim()
    if (company == null && !f.containsKey("no_phone") && digits(phone).length !in 10..15) refuse(422, "Проверьте телефон клиента")
    if (kind != "none" && plate.length < 2) refuse(422, "Укажите госномер")
    val type = byId("vehicle_types", f["vehicle_type_id"]?.toLongOrNull() ?: 0) ?: refuse(422, "Выберите тип кузова")
    if (serviceIds.isEmpty()) refuse(422, "Выберите услуги")
    val chosen = serviceIds.distinct().map { byId("services", it) ?: refuse(422, "Состав услуг изменился. Выберите услуги заново") }
    if (chosen.count { it.str("category") == "package" } > 1) refuse(422, "Выберите один пакет мойки")
    val amount = chosen.sumOf { price(it, type.num("id")) ?: refuse(422, "Нет цены услуги «${it.str("name")}» для этого кузова") }
    val make = byId("makes", f["make_id"]?.toLongOrNull() ?: 0)
    val model = byId("models", f["model_id"]?.toLongOrNull() ?: 0)?.takeIf { make != null && it.num("make_id") == make.num("id") }
    val makeText = make?.str("name") ?: f["make_text"].orEmpty().trim()
    val modelText = model?.str("name") ?: f["model_text"].orEmpty().trim()
    var scheduledAt: String? = null
    if (f.containsKey("scheduled_enabled")) {
        val at = parseTime(f["scheduled_at"].orEmpty())
        if (at == null || bays(b).none { it.num("id") == f["reserved_bay_id"]?.toLongOrNull() }) refuse(422, "Укажите дату, время и бокс для записи")
        scheduledAt = at.format(TIME)
    }
    val car = obj("plate_number" to plate, "plate_kind" to kind, "make_id" to (make?.num("id") ?: 0), "make_text" to makeText,
        "model_id" to (model?.num("id") ?: 0), "model_text" to modelText, "vehicle_type_id" to type.num("id"))
    val client = if (company != null) null else client(ctx, f["customer_id"]?.toLongOrNull() ?: 0, name, phone, car)
    val row = obj("id" to nextId("queue"), "branch_id" to b.num("id"), "status" to "waiting", "customer_id" to (client?.num("id") ?: 0),
        "customer" to name, "phone" to phone, "plate" to plate, "plate_kind" to kind, "make_id" to (make?.num("id") ?: 0),
        "model_id" to (model?.num("id") ?: 0), "make_text" to makeText, "model_text" to modelText, "vehicle_type_id" to type.num("id"),
        "service_ids" to chosen.map { it.num("id") }, "services" to chosen.joinToString(", ") { it.str("name") }, "amount" to amount,
        "paid_minor" to 0, "estimated_minutes" to chosen.sumOf { it.num("duration_minutes") }.coerceAtLeast(5),
        "company_id" to (company?.num("id") ?: 0), "payment_status" to "unpaid", "payment_method" to "", "notes" to f["notes"].orEmpty(),
        "created_at" to stamp(), "scheduled_at" to scheduledAt, "reserved_bay_id" to (f["reserved_bay_id"]?.toLongOrNull() ?: 0),
        "session_id" to null, "bay_id" to 0, "washer" to "", "started_at" to null, "estimated_end_at" to null, "completed_at" to null,
        "photo_size" to 0, "created_by" to ctx.user.num("id"), "online_booking" to (f["online_booking"] in setOf("1", "true")),
        "vehicle_review_status" to if (make == null || model == null) "pending" else "")
    table("queue").add(row)
    return reply(row, "Заявка добавлена в очередь")
}

/** The client of a new wash: by id, phone or plate; created when unknown. Their car is remembered. */
private fun StandInServer.client(ctx: Ctx, id: Long, name: String, phone: String, car: JsonObject): JsonObject {
    val mine = rows("clients").filter { it.num("organization_id") == ctx.org.num("id") }
    val plate = car.str("plate_number")
    val found = mine.firstOrNull { it.num("id") == id && id > 0 }
        ?: mine.firstOrNull { digits(phone).length >= 10 && digits(it.str("phone")) == digits(phone) }
        ?: mine.firstOrNull { plate.length >= 2 && it.objs("vehicles").any { v -> v.str("plate_number") == plate } }
    val c = found ?: obj("id" to nextId("clients"), "organization_id" to ctx.org.num("id"), "name" to name, "phone" to phone, "vehicles" to JsonArray())
        .also { table("clients").add(it) }
    if (plate.length >= 2 && c.objs("vehicles").none { it.str("plate_number") == plate }) {
        car.put("id", (rows("clients").flatMap { it.objs("vehicles") }.maxOfOrNull { it.num("id") } ?: 0) + 1)
        c.getAsJsonArray("vehicles").add(car)
    }
    return c
}

private fun StandInServer.lookup(ctx: Ctx, call: Call): JsonObject {
    branch(ctx, call)
    val phone = digits(call.q("phone")); val plate = plate(call.q("plate"))
    val mine = rows("clients").filter { it.num("organization_id") == ctx.org.num("id") }
    val c = mine.firstOrNull { phone.length >= 10 && digits(it.str("phone")) == phone }
        ?: mine.firstOrNull { plate.length >= 2 && it.objs("vehicles").any { v -> v.str("plate_number") == plate } }
    val cars = c?.objs("vehicles").orEmpty().map { v -> v.deepCopy().apply { put("vehicle_type", byId("vehicle_types", v.num("vehicle_type_id"))?.str("name").orEmpty()) } }
    return obj("ok" to true, "found" to (c != null), "customer" to c?.let { obj("id" to it.num("id"), "full_name" to it.str("name"), "phone" to it.str("phone")) },
        "vehicles" to cars, "matched_vehicle_id" to (cars.firstOrNull { it.str("plate_number") == plate }?.num("id") ?: cars.firstOrNull()?.num("id") ?: 0),
        "error" to null)
}

// ---- native-screen.php ----
private val queued = mapOf(
    "analytics" to setOf("mark_wash_paid", "set_missing_payment_method"),
    "finance" to setOf("payment", "discount", "complete", "cancel", "reverse", "enroll", "settings"),
    "finance-companies" to setOf("record", "reverse"), "vehicle-review" to setOf("confirm", "save_private", "add_catalog"),
    "clients" to setOf("update_contact"), "tire-request" to setOf("create"),
    "tire-jobs" to setOf("start", "ready", "complete", "pay", "cancel", "assign_services"),
    "tire-storage" to setOf("create_intake", "set_status"), "detailing" to setOf("create_order", "change_status", "record_payment", "save_settings", "save_service_card", "save_material", "receive_stock"),
)

private fun StandInServer.nativeSave(ctx: Ctx, call: Call): JsonObject {
    val b = branch(ctx, call)
    val screen = call.q("screen")
    when (screen) { "bay-settings" -> return baySettingsSave(ctx, b, call); "settings" -> return settingsSave(ctx, b, call) }
    if (screen == "customer-media") return customerMediaSave(ctx, b, call)
    var photo = 0
    val pairs = if (call.contentType.startsWith("multipart/")) multipart(call).mapNotNull { (k, v) ->
        if (v.second != null) { photo = v.first.size; null } else k to v.first.toString(Charsets.UTF_8)
    } else decodeForm(call.text())
    val f = pairs.toMap()
    val action = f["action"].orEmpty()
    when (screen) {
        "vehicles" -> return once(ctx, b, screen, pairs) { saveVehicleCatalog(ctx, f) }
        "save_regulations" -> return once(ctx, b, screen, pairs) { saveRegulations(ctx, f) }
        "service-book" -> return once(ctx, b, screen, pairs) { serviceBookSave(ctx, f) }
        // A refused ERP document answers {"ok":false,"error"} as the ERP screens read it, and is not kept for its operation_id.
        "erp-actions" -> return try { once(ctx, b, screen, pairs) { erpAction(ctx, b, f) } } catch (r: Refusal) { if (r.status == 403) throw r; obj("ok" to false, "error" to r.message) }
        "completed-washes", "payroll" -> return once(ctx, b, screen, pairs) { managementSave(ctx, b, screen, f) }
        "settings-companies" -> return once(ctx, b, screen, pairs) { companySettingsSave(ctx, f) }
        "tire-planner" -> return once(ctx, b, screen, pairs) { tirePlannerSave(ctx, b, f) }
        "owner-points" -> return once(ctx, b, screen, pairs) { ownerPointsSave(ctx, f) }
        "clients" -> if (action == "identity_verify") return once(ctx, b, screen, pairs) { identityVerify(ctx, f) }
    }
    if (queued[screen]?.contains(action) != true) refuse(422, "Действие «$action» недоступно для раздела «$screen»")
    val need = when (screen) { "analytics", "finance-companies" -> "reports"; "clients" -> "customers"; "tire-storage" -> "tire_storage"; else -> "operations" }
    if (need !in capabilities(ctx.user.str("role"))) refuse(403, "Недостаточно прав для этого действия")
    return once(ctx, b, screen, pairs) { screenAction(ctx, b, screen, action, f, photo) }
}

private fun StandInServer.screenAction(ctx: Ctx, b: JsonObject, screen: String, action: String, f: Fields, photo: Int): JsonObject {
    val ok = obj("ok" to true, "error" to null)
    if (screen == "finance") return financeAction(ctx, b, action, f)
    when (screen) {
        "finance", "analytics" -> {
            if (action == "enroll" || action == "settings") return ok
            val r = target(b, f)
            when (action) {
                "payment" -> {
                    val paid = minor(f["amount"])?.takeIf { it > 0 } ?: refuse(422, "Укажите сумму оплаты")
                    if (remaining(r) <= 0) refuse(409, "Заявка уже оплачена")
                    r.put("paid_minor", r.num("paid_minor") + paid)
                    (f["method"] ?: f["payment_method"])?.takeIf { it.isNotBlank() }?.let { r.put("payment_method", it) }
                    r.put("payment_status", if (r.num("paid_minor") >= r.num("amount") * 100) "paid" else "partial")
                }
                "discount" -> {
                    val cut = money(f["amount"])?.toLong()?.takeIf { it > 0 } ?: refuse(422, "Укажите сумму скидки")
                    r.put("amount", maxOf(0, r.num("amount") - cut))
                    if (r.num("paid_minor") >= r.num("amount") * 100) r.put("payment_status", "paid")
                }
                "complete" -> { if (r.str("status") == "cancelled") refuse(409, "Заявка отменена"); r.put("status", "completed"); if (r.str("completed_at").isBlank()) r.put("completed_at", stamp()) }
                "cancel" -> { if (r.str("payment_status") == "paid") refuse(409, "Оплаченную заявку нельзя отменить"); r.put("status", "cancelled") }
                "reverse" -> { r.put("paid_minor", 0); r.put("payment_status", "unpaid") }
                "mark_wash_paid" -> pay(ctx, r, f["payment_method"]?.takeIf { it.isNotBlank() } ?: "cash", f)
                "set_missing_payment_method" -> r.put("payment_method", f["payment_method"]?.takeIf { it.isNotBlank() } ?: refuse(422, "Выберите способ оплаты"))
            }
            return reply(r, "Сохранено")
        }
        "clients" -> {
            val c = rows("clients").firstOrNull { it.num("organization_id") == ctx.org.num("id") && it.num("id") == f["customer_id"]?.toLongOrNull() }
                ?: refuse(409, "Клиент не найден")
            val name = f["full_name"].orEmpty().trim().ifBlank { refuse(422, "Укажите имя клиента") }
            val phone = f["phone"].orEmpty().trim()
            if (phone.isNotEmpty() && digits(phone).length !in 10..15) refuse(422, "Проверьте телефон клиента")
            c.put("name", name); c.put("phone", phone)
            rows("queue").filter { it.num("customer_id") == c.num("id") }.forEach { it.put("customer", name); it.put("phone", phone) }
            return obj("ok" to true, "error" to null, "customer_id" to c.num("id"))
        }
        "finance-companies" -> return companyEventAction(ctx, b, action, f)
        "vehicle-review" -> return vehicleReview(b, action, f)
        "detailing" -> return detailingAction(ctx, b, action, f)
        "tire-jobs", "tire-request" -> return tireJobAction(ctx, b, action, f)
        "tire-storage" -> return tireStorageAction(ctx, b, action, f, photo)
    }
    // Orders of the tire, storage and detailing screens.
    val kind = when (screen) { "detailing" -> "detailing"; "tire-storage" -> "storage"; else -> "tire" }
    if (action == "save_settings") return ok
    if (action in setOf("create", "create_order", "create_intake")) {
        val id = nextId("orders")
        table("orders").add(obj("id" to id, "kind" to kind, "branch_id" to b.num("id"), "status" to if (kind == "storage") "stored" else "new",
            "customer" to (f["customer_name"] ?: f["full_name"]).orEmpty(), "phone" to f["phone"].orEmpty(), "plate" to plate(f["plate_number"].orEmpty()),
            "total_amount" to (money(f["total_amount"] ?: f["amount"])?.toLong() ?: 0), "paid" to 0, "payment_method" to "",
            "photo_size" to photo, "fields" to f, "created_at" to stamp()))
        return if (kind == "storage") obj("ok" to true, "error" to null, "storage_id" to id)
        else obj("ok" to true, "error" to null, "order_id" to id, "order_no" to "${if (kind == "tire") "Ш" else "Д"}-$id")
    }
    val id = (f["id"] ?: f["order_id"] ?: f["storage_id"])?.toLongOrNull() ?: 0
    val o = rows("orders").firstOrNull { it.num("id") == id && it.str("kind") == kind && it.num("branch_id") == b.num("id") } ?: refuse(409, "Запись не найдена")
    if (o.str("status") == "cancelled") refuse(409, "Заказ отменён")
    when (action) {
        "start" -> o.put("status", "in_progress")
        "ready" -> o.put("status", "ready")
        "cancel" -> o.put("status", "cancelled")
        "complete", "pay" -> {
            if (action == "complete") o.put("status", "completed")
            money(f["total_amount"])?.let { o.put("total_amount", it.toLong()) }
            val method = f["payment_method"].orEmpty()
            if (method.isNotBlank() && method != "unpaid") { o.put("paid", o.num("total_amount")); o.put("payment_method", method); o.put("paid_at", stamp()) }
        }
        "assign_services" -> o.put("services", f.filterKeys { it.startsWith("service_") })
        "record_payment" -> { o.put("paid", o.num("paid") + (money(f["amount"])?.toLong()?.takeIf { it > 0 } ?: refuse(422, "Укажите сумму"))); o.put("paid_at", stamp()) }
        else -> o.put("status", f["status"]?.takeIf { it.isNotBlank() } ?: refuse(422, "Укажите статус"))
    }
    return obj("ok" to true, "error" to null, if (kind == "storage") "storage_id" to id else "order_id" to id)
}

private fun StandInServer.nativeScreen(ctx: Ctx, call: Call): JsonObject {
    if (call.q("screen") == "wash-card") return washCard(ctx, call)
    val b = branch(ctx, call)
    reportScreen(ctx, b, call.q("screen"), call)?.let { return it }
    financeReportsScreen(ctx, b, call)?.let { return it }
    erpScreen(ctx, b, call)?.let { return it }
    managementScreen(ctx, b, call)?.let { return it }
    when (call.q("screen")) {
        "tire-services" -> return tireServicesScreen(ctx, call, b)
        "tire-accruals" -> return tireAccrualsScreen(ctx, call)
        "tire-jobs" -> return tireJobsScreen(ctx, b)
        "tire-request" -> return tireRequestForm(ctx, b)
        "tire-storage" -> return tireStorageScreen(ctx, b, call)
        "tire-workspace" -> return tireWorkspaceScreen(ctx, b)
        "owner-points" -> return ownerPointsScreen(ctx)
        "tire-planner", "tire-online" -> return tirePlannerScreen(ctx, call, call.q("screen") == "tire-online")
        "detailing" -> return detailingScreen(ctx, b)
        "finance" -> return financeScreen(ctx, b, call)
        "vehicles" -> return vehicleCatalog(ctx, call)
        "regulations" -> return regulations(ctx)
        "service-book" -> return serviceBook(ctx, call)
        "clients" -> return clientsScreen(ctx, call)
        "bay-settings" -> return baySettingsScreen(ctx, b)
        "settings" -> return settingsScreen(ctx, b)
        "employee-workspace" -> return employeeScreen(ctx, b)
        "customer-media", "identity-document" -> return customerFile(ctx, call)
    }
    if (call.q("screen") != "tire-dashboard") refuse(404, "Экран недоступен")
    val tireBranches = branchesOf(ctx.user).filter { it.str("business_unit_code") == "tires" }
    val filter = call.q("branch").toLongOrNull() ?: b.num("id")
    if (filter != 0L && tireBranches.none { it.num("id") == filter }) refuse(403, "Нет доступа к этой точке")
    val today = now().toLocalDate().toString()
    val from = call.q("from").ifBlank { today }; val to = call.q("to").ifBlank { today }
    if (runCatching { LocalDate.parse(from); LocalDate.parse(to) }.isFailure || from > to) refuse(422, "Проверьте период")
    val points = tireBranches.filter { filter == 0L || it.num("id") == filter }.map { it.num("id") }.toSet()
    fun inPeriod(s: String) = s.take(10) in from..to
    val pending = rows("tire_bookings").filter { it.str("status") == "pending" && it.num("branch_id") in points && inPeriod(it.str("starts_at")) }
        .sortedBy { it.str("starts_at") }
    val orders = rows("orders").filter { it.str("kind") == "tire" && it.num("branch_id") in points }
    val done = orders.filter { it.str("status") == "completed" && inPeriod(it.str("created_at")) }
    val paid = orders.filter { it.num("paid") > 0 && inPeriod(it.str("paid_at")) }
    return obj("ok" to true, "branch_filter" to filter, "from" to from, "to" to to, "updated_at" to stamp(),
        "financial" to (ctx.user.str("role") !in performers),
        "branches" to tireBranches.map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "points" to tireBranches.filter { it.num("id") in points }.map { p ->
            val mine = orders.filter { it.num("branch_id") == p.num("id") }
            obj("id" to p.num("id"), "name" to p.str("name"), "address" to p.str("address"),
                "in_progress" to mine.count { it.str("status") == "in_progress" }, "new" to mine.count { it.str("status") == "new" },
                "received_amount" to paid.filter { it.num("branch_id") == p.num("id") }.sumOf { it.num("paid") })
        },
        "totals" to obj("completed_amount" to done.sumOf { it.num("total_amount") }, "received_amount" to paid.sumOf { it.num("paid") },
            "completed_jobs" to done.size,
            "salary_amount" to tireAccrualLines(ctx, tireBranches.filter { it.num("id") in points }.associateBy { it.num("id") }, from, to).sumOf { it.num("salary_amount") }),
        "payments" to paid.groupBy { it.str("payment_method") }.map { (m, list) -> obj("method" to m, "amount" to list.sumOf { it.num("paid") }) },
        "pending" to pending.take(50).map { obj("id" to it.num("id"), "branch_id" to it.num("branch_id"), "starts_at" to it.str("starts_at"), "customer" to it.str("customer"),
            "revision" to it.num("revision"), "lane" to it.str("lane")) },
        "pending_count" to pending.size, "pending_truncated" to (pending.size > 50), "error" to null)
}
