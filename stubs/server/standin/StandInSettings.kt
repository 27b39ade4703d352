// Stand-in for the app's backend: the settings sections of native-screen.php — bay-settings (bays
// switched off for a while or until switched on again) and settings (the organization's payment
// methods with their revision, the branch's staff: create_staff, save_staff, staff_fire, staff_delete; passwords and
// permissions; the AI flags, home features and ERP home slots, service categories, vehicle types and tariffs, wash
// notifications), worked on the in-memory state of StandInServer: the "bays" rows carry their availability,
// "payment_methods", "users", "services", "prices", "vehicle_types" and the organization row hold the rest.
package standin

import com.google.gson.JsonObject

private fun StandInServer.settingsRight(ctx: Ctx) {
    if ("services_manage" !in capabilities(ctx.user.str("role"))) refuse(403, "Недостаточно прав для настроек")
}

private fun StandInServer.settingsForm(call: Call): List<Pair<String, String>> = decodeForm(call.text())

// ---- bay-settings ----

/** A bay switched off for some minutes is back on once its time is up. */
private fun StandInServer.availability(bay: JsonObject): JsonObject {
    val until = parseTime(bay.str("disabled_until"))
    if (bay.str("availability_status") == "temporarily_unavailable" && until != null && !until.isAfter(now())) {
        bay.put("availability_status", "available"); bay.put("reason", ""); bay.put("disabled_until", "")
    }
    return bay
}

internal fun StandInServer.baySettingsScreen(ctx: Ctx, b: JsonObject): JsonObject {
    settingsRight(ctx)
    val washing = rows("queue").filter { it.num("branch_id") == b.num("id") && it.str("status") == "washing" }.map { it.num("bay_id") }.toSet()
    return obj("ok" to true, "error" to null, "bays" to rows("bays").filter { it.num("branch_id") == b.num("id") }.map(::availability).map { bay ->
        val on = bay.str("availability_status").ifBlank { "available" } == "available"
        obj("id" to bay.num("id"), "name" to bay.str("name"), "availability_status" to if (on) "available" else "temporarily_unavailable",
            "availability_label" to if (on) "Доступен" else "Временно отключён", "reason" to bay.str("reason"),
            "disabled_until" to bay.str("disabled_until").take(16), "occupied" to (bay.num("id") in washing))
    })
}

internal fun StandInServer.baySettingsSave(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    settingsRight(ctx)
    val pairs = settingsForm(call)
    val f = pairs.toMap()
    if (f["action"] != "availability") refuse(422, "Неизвестное действие")
    return once(ctx, b, "bay-settings", pairs) {
        val bay = rows("bays").firstOrNull { it.num("branch_id") == b.num("id") && it.num("id") == f["bay_id"]?.toLongOrNull() }
            ?: refuse(409, "Бокс не найден")
        when (f["status"]) {
            "available" -> { bay.put("availability_status", "available"); bay.put("reason", ""); bay.put("disabled_until", "") }
            "temporarily_unavailable" -> {
                val reason = f["reason"].orEmpty().trim().ifBlank { refuse(422, "Укажите причину") }
                val until = when (f["duration_mode"]) {
                    "manual" -> ""
                    "minutes" -> now().plusMinutes(f["duration_minutes"]?.toLongOrNull()?.takeIf { it in 1..1440 } ?: refuse(422, "Проверьте срок")).format(TIME)
                    else -> refuse(422, "Проверьте срок")
                }
                bay.put("availability_status", "temporarily_unavailable"); bay.put("reason", reason); bay.put("disabled_until", until)
            }
            else -> refuse(422, "Неизвестный статус")
        }
        obj("ok" to true, "error" to null, "message" to if (f["status"] == "available") "${bay.str("name")} включён" else "${bay.str("name")} отключён")
    }
}

// ---- settings ----
private fun StandInServer.paymentMethods(ctx: Ctx) = rows("payment_methods").filter { it.num("organization_id") == ctx.org.num("id") }

internal fun StandInServer.settingsScreen(ctx: Ctx, b: JsonObject): JsonObject {
    settingsRight(ctx)
    return obj("ok" to true, "error" to null,
        "branch" to obj("unit_code" to b.str("business_unit_code"), "name" to b.str("name")),
        "payment_methods" to paymentMethods(ctx).map { obj("name" to it.str("name"), "active" to if (it.str("active") == "false") "0" else "1") },
        "payment_revision" to ctx.org.num("payment_revision").toString(),
        "owner" to (ctx.user.str("role") == "owner"), "mobile_branch_operations" to true,
        "staff_roles" to roleLabels.filterKeys { it != "owner" }, "specialty_labels" to roleLabels.filterKeys { it in performers },
        "staff" to staffOf(ctx, b).map { u ->
            obj("id" to u.num("id"), "name" to u.str("name"), "role" to u.str("role"), "role_name" to (roleLabels[u.str("role")] ?: u.str("role")),
                "phone" to u.str("phone"), "phone_display" to u.str("phone"), "shift" to u.str("shift").ifBlank { "first" },
                "commission" to u.num("commission").toString(), "active" to (u.str("active") != "false"), "login" to u.str("login"),
                "access" to u.str("password").isNotEmpty(), "specialties" to (u.getAsJsonArray("specialties") ?: listOf<String>()))
        },
        "security_users" to staffOf(ctx, b).filter { it.str("login").isNotBlank() }.map { obj("id" to it.num("id"), "full_name" to it.str("name"), "login" to it.str("login")) },
        "permission_users" to staffOf(ctx, b).map { obj("id" to it.num("id"), "name" to it.str("name"), "allowed" to permissionsOf(it)) },
        "permission_labels" to permissionLabels,
        "ai" to obj("photo_enabled" to flag(ctx, "ai_photo"), "voice_enabled" to flag(ctx, "ai_voice")),
        "home" to obj("tire_service_enabled" to flag(ctx, "tire_service_enabled")),
        "erp_home_slots" to erpSlots(ctx), "erp_home_options" to erpPages,
        "service_categories" to (db.getAsJsonObject("service_categories") ?: JsonObject()),
        "vehicle_types" to rows("vehicle_types").map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "services" to rows("services").mapIndexed { i, s -> obj("id" to s.num("id"), "master_index" to i, "name" to s.str("name"), "category" to s.str("category"),
            "performer_percent" to s.num("performer_percent"), "prices" to rows("prices").filter { it.num("service_id") == s.num("id") }.associate { it.num("vehicle_type_id").toString() to it.num("price") }) },
        "wash_notifications" to notifySettings(ctx), "notify_role_labels" to roleLabels.filterKeys { it != "owner" })
}

private val permissionLabels = mapOf("reports" to "Отчёты и оплаты", "operations" to "Работа с заявками", "tire_storage" to "Хранение шин",
    "customers" to "Работа с клиентами", "vehicles_manage" to "Справочник автомобилей", "service_regulations" to "Регламенты", "services_manage" to "Настройки")

/** The ERP pages HOME's menu may show, in their default order. */
internal val erpPages = linkedMapOf("ERP_ITEMS" to "Номенклатура", "ERP_RECIPES" to "Техкарты", "ERP_PRODUCTION_REPORT" to "Выпуск продукции",
    "ERP_SALES" to "Аналитика продаж", "ERP_ACCOUNTS" to "Счета и касса")

private fun StandInServer.permissionsOf(u: JsonObject) = u.getAsJsonArray("permissions")?.map { it.asString } ?: capabilities(u.str("role")).filter { it in permissionLabels }

/** An organization's switch; one never saved is on. */
internal fun flag(ctx: Ctx, key: String) = ctx.org.str(key) != "false"

internal fun erpSlots(ctx: Ctx): List<String> = ctx.org.getAsJsonArray("erp_home_slots")?.map { it.asString } ?: erpPages.keys.toList()

/** HOME's ERP menu for app-config's home_actions: the saved slots, each with its page key as action. */
internal fun erpHomeActions(ctx: Ctx) = erpSlots(ctx).map { obj("id" to it, "title" to erpPages[it], "subtitle" to "", "kind" to "page", "action" to it) }

internal fun notifySettings(ctx: Ctx) = (ctx.org.getAsJsonObject("wash_notifications") ?: obj("enabled" to true, "sound" to true, "vibration" to true,
    "until_ready" to true, "lead_minutes" to 5, "repeat_minutes" to 5, "roles" to listOf("manager", "admin"))).deepCopy()

/** The settings of the AI flags, home features, ERP slots, services and notifications; each answers with its message. */
private fun StandInServer.saveModule(ctx: Ctx, f: Map<String, String>, pairs: List<Pair<String, String>>): JsonObject {
    fun on(k: String) = f[k] == "1"
    val message = when (f["action"]) {
        "save_ai_flags" -> { ctx.org.put("ai_photo", on("photo_enabled")); ctx.org.put("ai_voice", on("voice_enabled")); "Распознавание сохранено" }
        "save_home_features" -> { ctx.org.put("tire_service_enabled", on("tire_service_enabled")); "Функции главной сохранены" }
        "save_erp_home_preferences" -> {
            val slots = pairs.filter { it.first.startsWith("menu_slot_") }.sortedBy { it.first.removePrefix("menu_slot_").toIntOrNull() ?: 0 }.map { it.second }
            if (slots.any { it !in erpPages }) refuse(422, "Неизвестный раздел меню")
            ctx.org.put("erp_home_slots", slots.distinct()); "Меню производства сохранено"
        }
        "save_service_category" -> {
            val name = f["category_name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название категории") }
            val all = db.getAsJsonObject("service_categories") ?: JsonObject().also { db.add("service_categories", it) }
            if (all.entrySet().any { it.value.asString.equals(name, true) }) refuse(422, "Такая категория уже есть")
            all.put("category_${all.size() + 1}", name); "Категория добавлена"
        }
        "vehicle_type_save" -> {
            val name = f["vehicle_type_name"].orEmpty().trim().ifBlank { refuse(422, "Укажите тип кузова") }
            val id = f["vehicle_type_id"]?.toLongOrNull() ?: 0
            val row = if (id == 0L) obj("id" to nextId("vehicle_types")).also { table("vehicle_types").add(it) } else rows("vehicle_types").firstOrNull { it.num("id") == id } ?: refuse(409, "Тип кузова не найден")
            row.put("name", name); "Тип кузова сохранён"
        }
        "save_tariff" -> {
            val name = f["service_name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название услуги") }
            val category = f["service_category"].orEmpty().takeIf { db.getAsJsonObject("service_categories")?.has(it) == true } ?: refuse(422, "Выберите категорию")
            val percent = f["performer_percent"].orEmpty().replace(',', '.').ifBlank { "0" }.toBigDecimalOrNull()?.takeIf { it >= java.math.BigDecimal.ZERO && it <= java.math.BigDecimal(100) }
                ?: refuse(422, "Процент от 0 до 100")
            val prices = f.filterKeys { it.startsWith("price_") }.mapKeys { it.key.removePrefix("price_").toLongOrNull() ?: refuse(422, "Неизвестный тип кузова") }
                .filterValues { it.isNotBlank() }.mapValues { it.value.replace(',', '.').toBigDecimalOrNull()?.takeIf { p -> p.signum() >= 0 }?.toLong() ?: refuse(422, "Проверьте цены") }
            val id = f["service_id"]?.toLongOrNull() ?: 0
            val s = if (id == 0L) obj("id" to nextId("services"), "duration_minutes" to 30).also { table("services").add(it) } else rows("services").firstOrNull { it.num("id") == id } ?: refuse(409, "Услуга не найдена")
            s.put("name", name); s.put("category", category); s.put("performer_percent", percent); s.put("price", prices.values.minOrNull() ?: s.num("price"))
            table("prices").removeAll { it.asJsonObject.num("service_id") == s.num("id") }
            prices.forEach { (type, price) -> table("prices").add(obj("service_id" to s.num("id"), "vehicle_type_id" to type, "price" to price)) }
            "Тариф сохранён"
        }
        "save_wash_notifications" -> {
            val lead = f["notify_lead_minutes"]?.toIntOrNull()?.takeIf { it in 0..120 } ?: refuse(422, "Минуты до конца: от 0 до 120")
            val repeat = f["notify_repeat_minutes"]?.toIntOrNull()?.takeIf { it in 1..60 } ?: refuse(422, "Повтор: от 1 до 60 минут")
            ctx.org.put("wash_notifications", obj("enabled" to on("notify_enabled"), "sound" to on("notify_sound"), "vibration" to on("notify_vibration"),
                "until_ready" to on("notify_until_ready"), "lead_minutes" to lead, "repeat_minutes" to repeat,
                "roles" to pairs.filter { it.first.startsWith("notify_roles[") }.map { it.second }))
            "Уведомления сохранены"
        }
        else -> return saveAccess(ctx, f)
    }
    return obj("ok" to true, "error" to null, "message" to message)
}

/** Own password, a staff member's password set by the owner, a staff member's permissions. */
private fun StandInServer.saveAccess(ctx: Ctx, f: Map<String, String>): JsonObject {
    fun password() = f["password"].orEmpty().takeIf { it.length >= 8 } ?: refuse(422, "Пароль не короче 8 символов")
    if (f.containsKey("change_passwords")) { ctx.user.put("password", password()); return obj("ok" to true, "error" to null, "message" to "Пароль изменён") }
    val u = rows("users").firstOrNull { it.num("organization_id") == ctx.org.num("id") && it.str("role") != "owner" && it.num("id") == f["staff_id"]?.toLongOrNull() }
    if (f.containsKey("set_staff_password")) {
        if (ctx.user.str("role") != "owner") refuse(403, "Пароль сотруднику задаёт только владелец")
        (u ?: refuse(409, "Сотрудник не найден")).put("password", password())
        return obj("ok" to true, "error" to null, "message" to "Пароль сотрудника сохранён")
    }
    if (f.containsKey("save_permissions")) {
        val list = f["permissions"].orEmpty().split(",").filter { it.isNotBlank() }
        if (list.any { it !in permissionLabels }) refuse(422, "Неизвестное право")
        (u ?: refuse(409, "Сотрудник не найден")).put("permissions", list)
        return obj("ok" to true, "error" to null, "message" to "Права сохранены")
    }
    refuse(422, "Неизвестное действие")
}

/** The branch's people but the owner: those listed on the branch, or on every branch. */
private fun StandInServer.staffOf(ctx: Ctx, b: JsonObject) = rows("users").filter {
    it.num("organization_id") == ctx.org.num("id") && it.str("role") != "owner" && branchesOf(it).any { x -> x.num("id") == b.num("id") }
}

private fun StandInServer.saveStaff(ctx: Ctx, b: JsonObject, f: Map<String, String>): JsonObject {
    val id = f["staff_id"]?.toLongOrNull() ?: 0
    val u = if (f.containsKey("create_staff")) obj("id" to nextId("users"), "organization_id" to ctx.org.num("id"), "branch_ids" to listOf(b.num("id")))
        else staffOf(ctx, b).firstOrNull { it.num("id") == id } ?: refuse(409, "Сотрудник не найден")
    if (f.containsKey("staff_fire")) { u.put("active", false); u.put("password", ""); return obj("ok" to true, "error" to null, "message" to "${u.str("name")} уволен") }
    if (f.containsKey("staff_delete")) {
        if (u.str("login").isNotBlank()) refuse(409, "Сотрудника с доступом в кабинет можно только уволить")
        table("users").remove(u); return obj("ok" to true, "error" to null, "message" to "${u.str("name")} удалён")
    }
    val role = f["role"].orEmpty().takeIf { it in roleLabels.keys && it != "owner" } ?: refuse(422, "Выберите должность")
    if (role == "manager" && ctx.user.str("role") != "owner") refuse(403, "Управляющего назначает только владелец")
    u.put("name", f["name"].orEmpty().trim().ifBlank { refuse(422, "Укажите имя сотрудника") })
    u.put("phone", f["phone"].orEmpty().trim()); u.put("role", role); u.put("shift", f["staff_shift"].orEmpty().ifBlank { "first" })
    u.put("commission", f["percent"]?.replace(',', '.')?.toBigDecimalOrNull()?.takeIf { it >= java.math.BigDecimal.ZERO && it <= java.math.BigDecimal(100) }
        ?: if (f.containsKey("percent")) refuse(422, "Процент от 0 до 100") else u.num("commission"))
    u.put("specialties", f["specialties"].orEmpty().split(",").map(String::trim).filter { it in performers && it != role })
    if (f["access"] == "on") {
        val login = f["login"].orEmpty().trim().ifBlank { refuse(422, "Укажите логин") }
        if (rows("users").any { it !== u && it.num("organization_id") == ctx.org.num("id") && it.str("login").equals(login, true) }) refuse(422, "Логин уже занят")
        u.put("login", login)
        val password = f["password"].orEmpty().ifEmpty { u.str("password") }
        u.put("password", password.ifEmpty { refuse(422, "Укажите пароль") })
    } else { u.put("login", ""); u.put("password", "") }
    if (f.containsKey("create_staff")) table("users").add(u)
    return obj("ok" to true, "error" to null, "message" to "Сотрудник сохранён", "staff_id" to u.num("id"))
}

internal fun StandInServer.settingsSave(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    settingsRight(ctx)
    val pairs = settingsForm(call)
    val f = pairs.toMap()
    return once(ctx, b, "settings", pairs) {
        when (f["action"]) {
            "payment_save", "payment_delete" -> {
                if (f["payment_revision"] != ctx.org.num("payment_revision").toString()) refuse(409, "Методы оплаты уже изменены. Обновите экран.")
                val list = paymentMethods(ctx)
                val index = f["payment_index"]?.toIntOrNull() ?: refuse(422, "Метод оплаты не найден")
                val row = list.getOrNull(index)
                if (f["action"] == "payment_delete") table("payment_methods").remove(row ?: refuse(409, "Метод оплаты не найден"))
                else {
                    val name = f["payment_name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название") }
                    if (list.any { it !== row && it.str("name").equals(name, ignoreCase = true) }) refuse(422, "Такой метод уже есть")
                    val target = if (index == -1) obj("organization_id" to ctx.org.num("id")).also { table("payment_methods").add(it) }
                        else row ?: refuse(409, "Метод оплаты не найден")
                    target.put("name", name); target.put("active", f["payment_active"] == "1")
                }
                ctx.org.put("payment_revision", ctx.org.num("payment_revision") + 1)
                obj("ok" to true, "error" to null, "message" to "Методы оплаты сохранены")
            }
            else -> if (listOf("create_staff", "save_staff", "staff_fire", "staff_delete").any(f::containsKey)) saveStaff(ctx, b, f)
                else saveModule(ctx, f, pairs)
        }
    }
}
