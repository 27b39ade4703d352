// Stand-in for the app's backend: native-screen "employee-workspace", the performer's own view of a branch:
// today's earnings and job count and the performer's tasks, worked out from the stored wash queue (the "washer"
// named on a row), tire jobs (the employees on each service line, who share its performer percent) and detailing
// orders (their crew, worker_ids, who share the pay that the order's service cards set).
package standin

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode

/** One job of the user at this branch: the row, its status and the user's share of its amount. */
private class Job(val id: Long, val title: String, val status: String, val time: String, val share: BigDecimal)

private val statusLabels = mapOf("waiting" to "Ожидает", "washing" to "Моется", "new" to "Новая", "in_progress" to "В работе",
    "ready" to "Готово к выдаче", "completed" to "Завершено")

private fun StandInServer.jobsOf(ctx: Ctx, b: JsonObject): List<Job> {
    val me = ctx.user
    val percent = BigDecimal.valueOf(me.num("salary_percent").takeIf { it > 0 } ?: me.num("commission"))
    val washes = rows("queue").filter { it.num("branch_id") == b.num("id") && it.str("washer") == me.str("name") && it.str("status") != "cancelled" }.map {
        Job(it.num("id"), "${it.str("plate").ifBlank { "Без номера" }} · ${it.str("services")}", it.str("status"),
            it.str("completed_at").ifBlank { it.str("started_at") }, BigDecimal.valueOf(it.num("amount")) * percent / BigDecimal(100))
    }
    val tires = rows("orders").filter { it.str("kind") == "tire" && it.num("branch_id") == b.num("id") && it.str("status") != "cancelled" }.mapNotNull { o ->
        val lines = o.objs("service_lines").filter { me.num("id") in it.ids("employee_ids") }.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        Job(o.num("id"), "${o.str("plate").ifBlank { "Без номера" }} · ${lines.joinToString(", ") { it.str("service_name") }}", o.str("status"),
            o.str("completed_at").ifBlank { o.str("created_at") },
            lines.fold(BigDecimal.ZERO) { sum, l -> sum + BigDecimal.valueOf(l.num("amount") * l.num("performer_percent")).divide(BigDecimal(100L * l.ids("employee_ids").size), 2, RoundingMode.HALF_UP) })
    }
    // A detailing order is done when its car is issued. Each service card's "Оплата мастеру" is a percent of the card's
    // price or a fixed sum; the crew shares their total equally.
    val detailing = rows("orders").filter { it.str("kind") == "detailing" && it.num("branch_id") == b.num("id") && me.num("id") in it.ids("worker_ids") && it.str("status") != "cancelled" }.map {
        val pay = rows("detailing_services").filter { s -> s.num("id") in it.ids("service_ids") }.fold(BigDecimal.ZERO) { sum, s ->
            sum + if (s.str("compensation_type") == "fixed") s.dec("compensation_value") else (BigDecimal.valueOf(s.num("price")) * s.dec("compensation_value")).movePointLeft(2)
        }
        Job(it.num("id"), "${it.str("plate").ifBlank { "Без номера" }} · ${it.str("services")}", if (it.str("status") == "issued") "completed" else it.str("status"),
            it.str("completed_at").ifBlank { it.str("created_at") }, pay.divide(BigDecimal(it.ids("worker_ids").size), 2, RoundingMode.HALF_UP))
    }
    return (washes + tires + detailing).sortedByDescending { it.time }
}

internal fun StandInServer.employeeScreen(ctx: Ctx, b: JsonObject): JsonObject {
    val today = now().toLocalDate().toString()
    val jobs = jobsOf(ctx, b)
    val done = jobs.filter { it.status == "completed" && it.time.startsWith(today) }
    fun task(j: Job) = obj("id" to j.id, "title" to j.title, "status" to j.status, "status_label" to (statusLabels[j.status] ?: j.status),
        "time" to j.time.drop(11).take(5), "amount" to j.share.stripTrailingZeros().toPlainString())
    return obj("ok" to true, "error" to null, "user" to ctx.user.str("name"),
        "earnings" to obj("today_amount" to done.fold(BigDecimal.ZERO) { s, j -> s + j.share }.stripTrailingZeros().toPlainString(), "today_jobs" to done.size),
        "today" to done.map(::task), "work" to jobs.filter { it.status !in setOf("completed", "cancelled") }.map(::task))
}
