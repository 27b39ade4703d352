// Stand-in for the app's backend: the wash card screen (native-screen.php?screen=wash-card) of the
// car wash board, read from the in-memory queue of StandInServer.
package standin

/** The card of the wash in session [call]'s session_id: the session, its services, the branch's washers, payment methods and companies. */
internal fun StandInServer.washCard(ctx: Ctx, call: Call): com.google.gson.JsonObject {
    val b = branch(ctx, call)
    val session = call.q("session_id").toLongOrNull() ?: 0L
    val r = rows("queue").firstOrNull { it.num("branch_id") == b.num("id") && it.num("session_id") == session && session > 0 }
        ?: refuse(404, "Сеанс мойки не найден")
    val staff = rows("users").filter { u ->
        u.num("organization_id") == ctx.org.num("id") && u.str("role") in performers && branchesOf(u).any { it.num("id") == b.num("id") }
    }
    val busy = rows("queue").filter { it.num("branch_id") == b.num("id") && it.str("status") == "washing" && it.num("session_id") != session }.map { it.str("washer") }.toSet()
    val washer = staff.firstOrNull { it.str("name") == r.str("washer") }
    val services = r.ids("service_ids").mapNotNull { id -> rows("services").firstOrNull { it.num("id") == id } }
    return obj("ok" to true, "error" to null, "finance_managed" to (r.str("status") != "washing").toString(),
        "session" to obj("employee_id" to (washer?.num("id") ?: ""), "plate_kind" to r.str("plate_kind").ifBlank { "kz" }, "plate_number" to r.str("plate"),
            "total_amount" to r.num("amount"), "company_id" to r.num("company_id"), "vehicle_type_id" to r.num("vehicle_type_id")),
        "workers" to staff.map { obj("id" to it.num("id"), "name" to it.str("name"), "available" to if (it.str("name") in busy) "0" else "1") },
        "services" to services.map { obj("service_id" to it.num("id"), "service_name" to it.str("name")) },
        "assignments" to (r.getAsJsonArray("assignments") ?: if (washer == null) emptyList() else services.map { obj("service_id" to it.num("id"), "employee_id" to washer.num("id")) }),
        "payment_methods" to listOf("cash" to "Наличные", "card" to "Банковская карта", "kaspi" to "Kaspi", "complex" to "Сложная оплата", "deferred" to "Оплата позже", "company" to "На счёт компании")
            .map { (type, name) -> obj("type" to type, "name" to name) },
        "companies" to rows("companies").filter { it.num("organization_id") == ctx.org.num("id") }.map { obj("id" to it.num("id"), "name" to it.str("name")) })
}
