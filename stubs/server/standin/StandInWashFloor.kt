// Stand-in for the app's backend: the car wash floor's further actions worked on the in-memory queue
// of StandInServer: the wash card's edit (web-sync edit_wash).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** edit_wash: the plate, the main washer, the services and each service's workers of the wash in a bay; the total follows the services. */
internal fun StandInServer.editWash(ctx: Ctx, b: JsonObject, r: JsonObject, pairs: List<Pair<String, String>>): String {
    if (r.str("status") != "washing") refuse(409, "Машина не в боксе")
    val f = pairs.toMap()
    val staff = staff(ctx, b)
    val washer = staff.firstOrNull { it.num("id") == f["employee_id"]?.toLongOrNull() } ?: refuse(422, "Выберите мойщика")
    val chosen = pairs.filter { it.first == "service_ids[]" }.mapNotNull { it.second.toLongOrNull() }.distinct()
        .map { byId("services", it) ?: refuse(422, "Состав услуг изменился. Выберите услуги заново") }
    if (chosen.isEmpty()) refuse(422, "Выберите услуги")
    val kind = f["plate_kind"]?.ifBlank { null } ?: r.str("plate_kind").ifBlank { "kz" }
    val number = if (kind == "none") "" else plate(f["plate_number"].orEmpty())
    if (kind != "none" && number.length < 2) refuse(422, "Укажите госномер")
    val assignments = JsonArray()
    chosen.forEach { service ->
        val workers = pairs.filter { it.first == "worker_ids[${service.num("id")}][]" }.mapNotNull { it.second.toLongOrNull() }.distinct()
        if (workers.isEmpty()) refuse(422, "Выберите исполнителей услуги «${service.str("name")}»")
        workers.forEach { id ->
            if (staff.none { it.num("id") == id }) refuse(422, "Исполнитель не найден")
            assignments.add(obj("service_id" to service.num("id"), "employee_id" to id))
        }
    }
    r.put("plate_kind", kind); r.put("plate", number); r.put("washer", washer.str("name"))
    r.put("service_ids", chosen.map { it.num("id") }); r.put("services", chosen.joinToString(", ") { it.str("name") })
    r.put("amount", chosen.sumOf { price(it, r.num("vehicle_type_id")) ?: refuse(422, "Нет цены услуги «${it.str("name")}» для этого кузова") })
    r.add("assignments", assignments)
    return "Изменения сохранены"
}
