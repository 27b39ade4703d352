// Stand-in for the app's backend, used by tests and the start command: the clients screen, the
// directories (vehicle catalog, service regulations) and a car's service book of native-screen.php,
// worked on the in-memory state of StandInServer.
package standin

import com.google.gson.JsonObject
import java.time.LocalDate

private fun JsonObject.active() = get("is_active")?.takeUnless { it.isJsonNull }?.let { str("is_active") !in setOf("0", "false") } ?: true
private fun phoneDigits(s: String) = s.filter(Char::isDigit)
private fun plateKey(s: String) = s.uppercase().filter { !it.isWhitespace() }
private fun StandInServer.need(ctx: Ctx, vararg any: String) {
    if (any.none { it in capabilities(ctx.user.str("role")) }) refuse(403, "Недостаточно прав для этого раздела")
}

// ---- vehicle catalog: screen=vehicles ----
/** Makes, body types and models; models narrowed by make_id and by q against "make model". */
internal fun StandInServer.vehicleCatalog(ctx: Ctx, call: Call): JsonObject {
    need(ctx, "vehicles_manage", "customers")
    val makes = rows("makes").sortedBy { it.str("name").lowercase() }
    val makeName = makes.associate { it.num("id") to it.str("name") }
    val types = rows("vehicle_types").associate { it.num("id") to it.str("name") }
    val make = call.q("make_id").toLongOrNull() ?: 0L
    val q = call.q("q").trim().lowercase()
    val models = rows("models").filter { m ->
        (make == 0L || m.num("make_id") == make) && (q.isEmpty() || "${makeName[m.num("make_id")].orEmpty()} ${m.str("name")}".lowercase().contains(q))
    }.sortedWith(compareBy({ makeName[it.num("make_id")].orEmpty().lowercase() }, { it.str("name").lowercase() }))
    // Popular: the active makes the organization's clients drive most, then by name.
    val driven = rows("clients").filter { it.num("organization_id") == ctx.org.num("id") }.flatMap { it.objs("vehicles") }
        .groupingBy { it.num("make_id") }.eachCount()
    val popular = makes.filter { it.active() }.sortedByDescending { driven[it.num("id")] ?: 0 }.take(8)
    fun makeRow(m: JsonObject) = obj("id" to m.num("id"), "name" to m.str("name"), "is_active" to if (m.active()) 1 else 0)
    return obj("ok" to true, "makes" to makes.map(::makeRow), "popular_makes" to popular.map(::makeRow),
        "types" to rows("vehicle_types").map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "models" to models.map {
            obj("id" to it.num("id"), "name" to it.str("name"), "make_id" to it.num("make_id"), "make_name" to makeName[it.num("make_id")].orEmpty(),
                "vehicle_type_id" to it.num("vehicle_type_id"), "vehicle_type_name" to types[it.num("vehicle_type_id")].orEmpty(),
                "is_active" to if (it.active()) 1 else 0)
        }, "error" to null)
}

/** save_make / save_model: id 0 adds a row, another id changes that row; is_active left out = inactive. */
internal fun StandInServer.saveVehicleCatalog(ctx: Ctx, f: Map<String, String>): JsonObject {
    need(ctx, "vehicles_manage")
    val id = f["id"]?.toLongOrNull() ?: 0L
    val name = f["name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название") }
    val active = if (f["is_active"] == "1") 1 else 0
    val (table, values) = when (f["action"]) {
        "save_make" -> {
            if (rows("makes").any { it.num("id") != id && it.str("name").equals(name, true) }) refuse(409, "Такая марка уже есть")
            "makes" to mapOf("name" to name, "is_active" to active)
        }
        "save_model" -> {
            val make = f["make_id"]?.toLongOrNull()?.takeIf { m -> rows("makes").any { it.num("id") == m } } ?: refuse(422, "Выберите марку")
            val type = f["vehicle_type_id"]?.toLongOrNull()?.takeIf { t -> rows("vehicle_types").any { it.num("id") == t } } ?: refuse(422, "Выберите тип кузова")
            if (rows("models").any { it.num("id") != id && it.num("make_id") == make && it.str("name").equals(name, true) }) refuse(409, "Такая модель уже есть")
            "models" to mapOf("name" to name, "make_id" to make, "vehicle_type_id" to type, "is_active" to active)
        }
        else -> refuse(422, "Неизвестное действие")
    }
    val row = if (id == 0L) obj("id" to nextId(table)).also { table(table).add(it) }
        else rows(table).firstOrNull { it.num("id") == id } ?: refuse(409, "Запись не найдена")
    values.forEach { (k, v) -> row.put(k, v) }
    return obj("ok" to true, "id" to row.num("id"), "message" to "Справочник сохранён", "error" to null)
}

// ---- service regulations: screen=regulations, save as screen=save_regulations ----
internal fun StandInServer.regulations(ctx: Ctx): JsonObject {
    need(ctx, "service_regulations")
    val categories = db.getAsJsonObject("service_categories") ?: JsonObject()
    return obj("ok" to true, "services" to rows("services").map {
        obj("id" to it.num("id"), "name" to it.str("name"), "duration_minutes" to it.num("duration_minutes"),
            "category" to (categories.get(it.str("category"))?.asString ?: it.str("category")))
    }, "error" to null)
}

/** duration[<service id>]=<minutes> for each service; every value 5..600, else nothing is saved. */
internal fun StandInServer.saveRegulations(ctx: Ctx, f: Map<String, String>): JsonObject {
    need(ctx, "service_regulations")
    val changes = f.filterKeys { it.startsWith("duration[") && it.endsWith("]") }.map { (k, v) ->
        val service = rows("services").firstOrNull { it.num("id") == k.removePrefix("duration[").removeSuffix("]").toLongOrNull() }
            ?: refuse(422, "Услуга не найдена")
        service to (v.toLongOrNull()?.takeIf { it in 5..600 } ?: refuse(422, "Для каждой услуги укажите время от 5 до 600 минут."))
    }
    if (changes.isEmpty()) refuse(422, "Нет изменений")
    changes.forEach { (service, minutes) -> service.put("duration_minutes", minutes) }
    return regulations(ctx).apply { put("message", "Регламент сохранён") }
}

// ---- clients: screen=clients ----
/** The list by q, filter and sort; with id, that client's card, cars, history and the clients a car may move to. */
internal fun StandInServer.clientsScreen(ctx: Ctx, call: Call): JsonObject {
    need(ctx, "customers")
    val mine = rows("clients").filter { it.num("organization_id") == ctx.org.num("id") }
    val visits = rows("queue").filter { it.str("status") != "cancelled" }.groupBy { it.num("customer_id") }
    fun visitsOf(c: JsonObject) = visits[c.num("id")].orEmpty()
    fun spend(c: JsonObject) = visitsOf(c).sumOf { it.num("paid_minor") } / 100
    fun last(c: JsonObject) = visitsOf(c).maxOfOrNull { it.str("created_at") }.orEmpty()
    val since = now().toLocalDate().minusDays(90).toString()
    val q = call.q("q").trim().lowercase()
    val found = mine.filter { c ->
        q.isEmpty() || c.str("name").lowercase().contains(q) || c.str("email").lowercase().contains(q) ||
            (phoneDigits(q).length >= 3 && phoneDigits(c.str("phone")).contains(phoneDigits(q))) ||
            c.objs("vehicles").any { plateKey(it.str("plate_number")).contains(plateKey(q)) }
    }.filter { c ->
        when (call.q("filter")) {
            "active" -> last(c) >= since
            "inactive" -> last(c) < since
            "visits" -> visitsOf(c).isNotEmpty()
            "no_visits" -> visitsOf(c).isEmpty()
            "regular" -> visitsOf(c).size >= 3
            else -> true
        }
    }.let { list ->
        when (call.q("sort")) {
            "last_asc" -> list.sortedBy(::last)
            "name_asc" -> list.sortedBy { it.str("name").lowercase() }
            "visits_desc" -> list.sortedByDescending { visitsOf(it).size }
            "spend_desc" -> list.sortedByDescending(::spend)
            else -> list.sortedByDescending(::last)
        }
    }
    val reply = obj("ok" to true, "customers" to found.map {
        obj("id" to it.num("id"), "full_name" to it.str("name"), "phone" to it.str("phone"), "visits" to visitsOf(it).size, "spend" to spend(it))
    }, "error" to null)
    val id = call.q("id").toLongOrNull() ?: return reply
    val c = mine.firstOrNull { it.num("id") == id } ?: refuse(404, "Клиент не найден")
    val cars = c.objs("vehicles")
    val washes = visitsOf(c)
    val types = rows("vehicle_types").associate { it.num("id") to it.str("name") }
    val branchNames = rows("branches").associate { it.num("id") to it.str("name") }
    val plates = cars.map { plateKey(it.str("plate_number")) }.toSet()
    reply.put("detail", obj("id" to id, "full_name" to c.str("name"), "phone" to c.str("phone"), "email" to c.str("email"), "comment" to c.str("comment"),
        "visits" to washes.size, "car_wash_visits" to washes.count { it.str("status") == "completed" }, "spend" to spend(c),
        "fenix_id" to c.str("fenix_id"), "account_status" to c.str("account_status"),
        "branches" to washes.groupBy { it.num("branch_id") }.map { (b, list) ->
            obj("name" to branchNames[b].orEmpty(), "orders" to list.size, "wash_visits" to list.count { it.str("status") == "completed" },
                "visits" to list.size, "vehicle_plate" to list.map { it.str("plate") }.distinct().joinToString(", "))
        }))
    reply.put("stats", obj("vehicles" to cars.size, "visits" to washes.size, "spent" to spend(c)))
    reply.put("vehicles", cars.map { v ->
        v.deepCopy().apply {
            put("brand", v.str("make_text")); put("model", v.str("model_text")); put("body_type", types[v.num("vehicle_type_id")].orEmpty())
            put("vehicle_type", types[v.num("vehicle_type_id")].orEmpty())
            put("visits", washes.count { plateKey(it.str("plate")) == plateKey(v.str("plate_number")) })
        }
    })
    reply.put("tire_history", rows("orders").filter { it.str("kind") == "storage" && it.str("plate") in plates }.map {
        obj("id" to it.num("id"), "name" to "Шины ${it.str("plate")}", "location" to (it.getAsJsonObject("fields")?.str("location") ?: ""), "created_at" to it.str("created_at"))
    })
    val statuses = mapOf("waiting" to "в очереди", "washing" to "в боксе", "completed" to "завершён")
    reply.put("history", washes.sortedByDescending { it.str("created_at") }.map {
        obj("id" to it.num("id"), "number" to "№ ${it.num("id")}", "total" to it.num("amount"), "completed_at" to it.str("completed_at"),
            "vehicle" to listOf(it.str("make_text"), it.str("model_text"), it.str("plate")).filter(String::isNotBlank).joinToString(" "),
            "branch_name" to branchNames[it.num("branch_id")].orEmpty(), "status" to (statuses[it.str("status")] ?: it.str("status")),
            "detail" to it.str("services"), "incoming_comment" to it.str("notes"), "personal_comment" to "")
    })
    reply.put("rebind_customers", mine.filter { it.num("id") != id }.map { obj("id" to it.num("id"), "full_name" to it.str("name"), "phone" to it.str("phone")) })
    clientMediaFlags(ctx, c, reply)
    reply.put("can_service_book", true); reply.put("can_rebind_vehicle", false)
    return reply
}

// ---- a car's service book: screen=service-book, save add_record ----
private val recordTypes = linkedMapOf("maintenance" to "Техобслуживание", "repair" to "Ремонт", "tires" to "Шины", "other" to "Другое")
private val recordFields = listOf("record_type", "service_date", "title", "mileage_km", "amount", "materials", "provider_name", "notes",
    "next_service_date", "next_service_mileage_km")

private fun StandInServer.serviceVehicle(ctx: Ctx, customer: String?, vehicle: String?): JsonObject {
    need(ctx, "customers")
    val c = rows("clients").firstOrNull { it.num("organization_id") == ctx.org.num("id") && it.num("id") == customer?.toLongOrNull() } ?: refuse(404, "Клиент не найден")
    return c.objs("vehicles").firstOrNull { it.num("id") == vehicle?.toLongOrNull() } ?: refuse(404, "Автомобиль не найден")
}

/** The car, the record types, its records newest first and a reminder for each record with a next date or mileage. */
internal fun StandInServer.serviceBook(ctx: Ctx, call: Call): JsonObject {
    val car = serviceVehicle(ctx, call.q("customer_id"), call.q("vehicle_id"))
    val records = rows("service_records").filter { it.num("vehicle_id") == car.num("id") }.sortedByDescending { it.str("service_date") }
    return obj("ok" to true, "vehicle" to car, "types" to recordTypes.mapValues { obj("label" to it.value) },
        "records" to records, "reminders" to records.filter { it.str("next_service_date").isNotBlank() || it.str("next_service_mileage_km").isNotBlank() }.map {
            obj("reminder_text" to listOf(it.str("title"), it.str("next_service_date"), it.str("next_service_mileage_km").let { km -> if (km.isBlank()) "" else "$km км" })
                .filter(String::isNotBlank).joinToString(" · "))
        }, "error" to null)
}

/** add_record: a known type, a title and a date ГГГГ-ММ-ДД, else nothing is saved. */
internal fun StandInServer.serviceBookSave(ctx: Ctx, f: Map<String, String>): JsonObject {
    if (f["action"] != "add_record") refuse(422, "Неизвестное действие")
    val car = serviceVehicle(ctx, f["customer_id"], f["vehicle_id"])
    if (f["record_type"] !in recordTypes) refuse(422, "Выберите тип записи")
    val title = f["title"].orEmpty().trim().ifBlank { refuse(422, "Укажите название") }
    if (runCatching { LocalDate.parse(f["service_date"].orEmpty().trim()) }.isFailure) refuse(422, "Дата записи: ГГГГ-ММ-ДД")
    table("service_records").add(obj("id" to nextId("service_records"), "vehicle_id" to car.num("id"), "source" to "crm").apply {
        recordFields.forEach { put(it, f[it].orEmpty().trim()) }
    })
    return obj("ok" to true, "message" to "Запись «$title» добавлена", "error" to null)
}
