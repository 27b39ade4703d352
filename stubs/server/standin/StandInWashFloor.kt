// Stand-in for the app's backend: the car wash floor's further actions worked on the in-memory queue
// of StandInServer: the wash card's edit (web-sync edit_wash) and the review of a car whose make or model
// the catalogue lacks (native-screen vehicle-review).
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

/** vehicle-review: confirm keeps what the client typed; save_private sets make, model and body type on this order; add_catalog also adds them to the catalogue. */
internal fun StandInServer.vehicleReview(b: JsonObject, action: String, f: Map<String, String>): JsonObject {
    val r = queueOf(b).firstOrNull { it.num("id") == (f["queue_id"] ?: f["review_id"])?.toLongOrNull() } ?: refuse(409, "Заявка не найдена")
    if (r.str("vehicle_review_status") != "pending") refuse(409, "Автомобиль уже проверен")
    if (action != "confirm") {
        val make = f["make"].orEmpty().trim().ifBlank { refuse(422, "Укажите марку") }
        val model = f["model"].orEmpty().trim().ifBlank { refuse(422, "Укажите модель") }
        val type = byId("vehicle_types", f["vehicle_type_id"]?.toLongOrNull() ?: 0) ?: refuse(422, "Выберите тип кузова")
        r.put("make_text", make); r.put("model_text", model); r.put("vehicle_type_id", type.num("id"))
        if (action == "add_catalog") {
            val m = rows("makes").firstOrNull { it.str("name").equals(make, true) }
                ?: obj("id" to nextId("makes"), "name" to make).also { table("makes").add(it) }
            val mo = rows("models").firstOrNull { it.num("make_id") == m.num("id") && it.str("name").equals(model, true) }
                ?: obj("id" to nextId("models"), "make_id" to m.num("id"), "name" to model, "vehicle_type_id" to type.num("id")).also { table("models").add(it) }
            r.put("make_id", m.num("id")); r.put("model_id", mo.num("id"))
        }
    }
    r.put("vehicle_review_status", mapOf("confirm" to "confirmed", "save_private" to "private", "add_catalog" to "catalog").getValue(action))
    return obj("ok" to true, "error" to null, "queue_id" to r.num("id"))
}
