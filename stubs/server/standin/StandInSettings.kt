// Stand-in for the app's backend: the settings sections of native-screen.php — bay-settings (bays
// switched off for a while or until switched on again) and settings (the organization's payment
// methods with their revision, the branch's staff: create_staff, save_staff, staff_fire, staff_delete), worked on the in-memory state of StandInServer:
// the "bays" rows carry their availability, "payment_methods" and "users" hold the rest.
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
        })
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
                else refuse(422, "Неизвестное действие")
        }
    }
}
