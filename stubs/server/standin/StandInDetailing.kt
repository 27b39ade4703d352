// Stand-in for the app's backend: the detailing branch's screen (native-screen.php?screen=detailing)
// and its queued actions (create_order, change_status, record_payment, save_settings, save_service_card,
// save_material, receive_stock), worked on the in-memory state of StandInServer: orders in "orders"
// (kind "detailing"), the service cards, the materials with their stock, the stock receipts, the units,
// warehouses and settings in the "detailing_*" tables.
package standin

import com.google.gson.JsonObject
import java.math.BigDecimal

private fun ids(text: String?) = text.orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }.distinct()

private fun StandInServer.mine(name: String, b: JsonObject) = rows(name).filter { it.num("branch_id") == b.num("id") }
private fun StandInServer.detailingOrders(b: JsonObject) = mine("orders", b).filter { it.str("kind") == "detailing" }.sortedByDescending { it.num("id") }
private fun StandInServer.settings(b: JsonObject) = mine("detailing_settings", b).firstOrNull()
    ?: obj("branch_id" to b.num("id"), "reservation_policy" to "on_create", "block_negative_stock" to true, "warehouse_id" to 0)
        .also { table("detailing_settings").add(it) }
private fun StandInServer.unitName(id: Long) = rows("detailing_units").firstOrNull { it.num("id") == id }?.str("name").orEmpty()
private fun StandInServer.workers(ctx: Ctx, b: JsonObject) = rows("users").filter {
    it.num("organization_id") == ctx.org.num("id") && it.str("role") == "detailer" && branchesOf(it).any { x -> x.num("id") == b.num("id") }
}

/** Quantities held for orders not yet started, when the branch reserves materials on creation. */
private fun StandInServer.reserved(b: JsonObject, itemId: Long): BigDecimal =
    if (settings(b).str("reservation_policy") != "on_create") BigDecimal.ZERO
    else detailingOrders(b).filter { it.str("status") == "new" }.flatMap { it.objs("materials") }
        .filter { it.num("item_id") == itemId }.fold(BigDecimal.ZERO) { sum, m -> sum + m.dec("planned_qty") }

private fun remaining(o: JsonObject) = if (o.str("payment_status") == "paid") 0L else maxOf(0L, o.num("total_amount") - o.num("paid"))

internal fun StandInServer.detailingScreen(ctx: Ctx, b: JsonObject): JsonObject {
    val materials = mine("detailing_materials", b)
    val names = rows("users").associate { it.num("id") to it.str("name") }
    return obj(
        "ok" to true, "error" to null,
        "orders" to detailingOrders(b).map { o ->
            obj("id" to o.num("id"), "order_no" to o.str("order_no"), "status" to o.str("status"), "plate_number" to o.str("plate"),
                "customer_name" to o.str("customer"), "services" to o.str("services"), "customer_total" to o.num("total_amount"),
                "workers" to o.ids("worker_ids").map { names[it].orEmpty() }.joinToString(", "),
                "remaining_amount" to remaining(o), "payment_status" to o.str("payment_status"),
                "materials" to o.objs("materials").map { m ->
                    obj("id" to m.num("id"), "item_name" to m.str("item_name"), "unit_name" to unitName(m.num("unit_id")),
                        "planned_qty" to m.dec("planned_qty"), "actual_qty" to m.str("actual_qty"))
                })
        },
        "services" to mine("detailing_services", b).map { s ->
            obj("id" to s.num("id"), "name" to s.str("name"), "price" to s.num("price"), "compensation_type" to s.str("compensation_type"),
                "compensation_value" to s.dec("compensation_value"),
                "materials" to s.objs("materials").map { m ->
                    val item = materials.firstOrNull { it.num("id") == m.num("item_id") }
                    obj("item_id" to m.num("item_id"), "item_name" to item?.str("name").orEmpty(), "planned_qty" to m.dec("qty"),
                        "unit_name" to unitName(item?.num("unit_id") ?: 0))
                })
        },
        "materials" to materials.map { obj("id" to it.num("id"), "name" to it.str("name"), "unit_name" to unitName(it.num("unit_id"))) },
        "stock" to materials.map {
            val held = reserved(b, it.num("id"))
            obj("item_id" to it.num("id"), "name" to it.str("name"), "sku" to it.str("sku"), "unit_id" to it.num("unit_id"),
                "unit_name" to unitName(it.num("unit_id")), "available_qty" to it.dec("stock") - held, "reserved_qty" to held,
                "min_stock" to it.dec("min_stock"))
        },
        "units" to rows("detailing_units").map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "receipts" to mine("detailing_receipts", b).sortedByDescending { it.num("id") },
        "settings" to settings(b).let {
            obj("reservation_policy" to it.str("reservation_policy"), "block_negative_stock" to it.str("block_negative_stock"),
                "warehouse_id" to it.num("warehouse_id").takeIf { id -> id > 0 }?.toString().orEmpty())
        },
        "warehouses" to mine("detailing_warehouses", b).map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "workers" to workers(ctx, b).map { obj("id" to it.num("id"), "full_name" to it.str("name")) },
        "makes" to rows("makes").map { obj("id" to it.num("id"), "name" to it.str("name")) },
        "models" to rows("models").map { obj("id" to it.num("id"), "name" to it.str("name"), "make_id" to it.num("make_id")) },
    )
}

internal fun StandInServer.detailingAction(ctx: Ctx, b: JsonObject, action: String, f: Map<String, String>): JsonObject {
    val materials = mine("detailing_materials", b)
    if (action == "save_settings") {
        val warehouse = f["warehouse_id"]?.toLongOrNull()?.takeIf { id -> mine("detailing_warehouses", b).any { it.num("id") == id } }
            ?: refuse(422, "Выберите склад")
        val policy = f["reservation_policy"].takeIf { it == "on_create" || it == "none" } ?: refuse(422, "Проверьте настройки резерва")
        settings(b).apply { put("reservation_policy", policy); put("warehouse_id", warehouse); put("block_negative_stock", f["block_negative_stock"] == "1") }
        return obj("ok" to true, "error" to null)
    }
    if (action == "save_service_card") {
        val name = f["name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название услуги") }
        val price = f["price"]?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO } ?: refuse(422, "Проверьте цену")
        val type = f["compensation_type"].takeIf { it == "fixed" || it == "percent" } ?: refuse(422, "Выберите оплату мастеру")
        val pay = f["compensation_value"]?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO && (type == "fixed" || it <= BigDecimal(100)) }
            ?: refuse(422, "Проверьте оплату мастеру")
        // The norms come as indexed pairs material_id[i] / material_qty[i].
        val norms = f.keys.mapNotNull { Regex("""material_id\[(\d+)]""").matchEntire(it)?.groupValues?.get(1) }.map { i ->
            val item = f["material_id[$i]"]?.toLongOrNull()?.takeIf { id -> materials.any { it.num("id") == id } } ?: refuse(422, "Материал не найден")
            val qty = f["material_qty[$i]"]?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: refuse(422, "Проверьте норму материала")
            obj("item_id" to item, "qty" to qty)
        }
        val id = f["service_id"]?.toLongOrNull() ?: 0
        val card = if (id > 0) mine("detailing_services", b).firstOrNull { it.num("id") == id } ?: refuse(409, "Услуга не найдена")
            else obj("id" to nextId("detailing_services"), "branch_id" to b.num("id")).also { table("detailing_services").add(it) }
        card.put("name", name); card.put("price", price); card.put("compensation_type", type); card.put("compensation_value", pay); card.put("materials", norms)
        return obj("ok" to true, "error" to null, "service_id" to card.num("id"))
    }
    if (action == "save_material") {
        val name = f["name"].orEmpty().trim().ifBlank { refuse(422, "Укажите название материала") }
        val unit = f["unit_id"]?.toLongOrNull()?.takeIf { id -> rows("detailing_units").any { it.num("id") == id } } ?: refuse(422, "Выберите единицу измерения")
        val minimum = f["min_stock"].orEmpty().ifBlank { "0" }.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO } ?: refuse(422, "Проверьте минимальный остаток")
        val id = f["item_id"]?.toLongOrNull() ?: 0
        val item = if (id > 0) materials.firstOrNull { it.num("id") == id } ?: refuse(409, "Материал не найден")
            else obj("id" to nextId("detailing_materials"), "branch_id" to b.num("id"), "stock" to 0).also { table("detailing_materials").add(it) }
        item.put("name", name); item.put("sku", f["sku"].orEmpty().trim()); item.put("unit_id", unit); item.put("min_stock", minimum)
        return obj("ok" to true, "error" to null, "item_id" to item.num("id"))
    }
    if (action == "receive_stock") {
        val item = materials.firstOrNull { it.num("id") == f["item_id"]?.toLongOrNull() } ?: refuse(422, "Выберите материал")
        val qty = f["quantity"]?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: refuse(422, "Укажите количество")
        val cost = f["unit_cost"].orEmpty().ifBlank { "0" }.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO } ?: refuse(422, "Проверьте цену")
        // A receipt raises the material's stock by its quantity.
        item.put("stock", item.dec("stock") + qty)
        val id = nextId("detailing_receipts")
        table("detailing_receipts").add(obj("id" to id, "branch_id" to b.num("id"), "warehouse_id" to settings(b).num("warehouse_id"),
            "item_id" to item.num("id"), "item_name" to item.str("name"), "unit_name" to unitName(item.num("unit_id")), "quantity_delta" to qty,
            "unit_cost" to cost, "reference" to f["reference"].orEmpty(), "note" to f["note"].orEmpty(), "document_date" to stamp()))
        return obj("ok" to true, "error" to null, "receipt_id" to id)
    }
    if (action == "create_order") {
        val name = f["customer_name"].orEmpty().trim().ifBlank { refuse(422, "Укажите имя клиента") }
        val plate = f["vehicle_plate"].orEmpty().uppercase().filter { !it.isWhitespace() }.ifBlank { refuse(422, "Укажите госномер") }
        val model = rows("models").firstOrNull { it.num("id") == f["vehicle_model_id"]?.toLongOrNull() } ?: refuse(422, "Выберите модель")
        val services = ids(f["service_ids"]).map { id -> mine("detailing_services", b).firstOrNull { it.num("id") == id } ?: refuse(422, "Услуга не найдена") }
        if (services.isEmpty()) refuse(422, "Выберите услуги")
        val crew = ids(f["worker_ids"]).onEach { id -> if (workers(ctx, b).none { it.num("id") == id }) refuse(422, "Исполнитель не найден") }
        if (crew.isEmpty()) refuse(422, "Выберите исполнителей")
        // The service cards' norms, summed per material.
        val planned = services.flatMap { it.objs("materials") }.groupBy { it.num("item_id") }
            .mapValues { (_, list) -> list.fold(BigDecimal.ZERO) { sum, m -> sum + m.dec("qty") } }
        val id = nextId("orders")
        table("orders").add(obj("id" to id, "kind" to "detailing", "branch_id" to b.num("id"), "order_no" to "Д-$id", "status" to "new",
            "customer" to name, "phone" to f["customer_phone"].orEmpty(), "plate" to plate, "make_id" to model.num("make_id"), "model_id" to model.num("id"),
            "service_ids" to services.map { it.num("id") }, "services" to services.joinToString(", ") { it.str("name") },
            "worker_ids" to crew, "notes" to f["notes"].orEmpty(), "total_amount" to services.sumOf { it.num("price") }, "paid" to 0,
            "payment_status" to "unpaid", "created_at" to stamp(),
            "materials" to planned.entries.mapIndexed { i, (item, qty) ->
                val m = materials.firstOrNull { it.num("id") == item }
                obj("id" to i + 1, "item_id" to item, "item_name" to m?.str("name").orEmpty(), "unit_id" to (m?.num("unit_id") ?: 0), "planned_qty" to qty)
            }))
        return obj("ok" to true, "error" to null, "order_id" to id, "order_no" to "Д-$id")
    }
    val o = detailingOrders(b).firstOrNull { it.num("id") == f["order_id"]?.toLongOrNull() } ?: refuse(409, "Заказ не найден")
    if (action == "record_payment") {
        if (o.str("status") != "ready") refuse(409, "Оплата принимается, когда заказ готов")
        val amount = f["amount"]?.replace(',', '.')?.toBigDecimalOrNull()?.toLong()?.takeIf { it > 0 } ?: refuse(422, "Укажите сумму оплаты")
        if (amount > remaining(o)) refuse(422, "Сумма больше остатка")
        o.put("paid", o.num("paid") + amount)
        o.put("payment_status", if (o.num("paid") >= o.num("total_amount")) "paid" else "partial")
        table("detailing_payments").add(obj("order_id" to o.num("id"), "amount" to amount, "method" to f["method"].orEmpty(), "at" to stamp()))
        return obj("ok" to true, "error" to null, "order_id" to o.num("id"))
    }
    // change_status: new → in_progress | cancelled, in_progress → ready, ready → issued.
    val status = f["status"].orEmpty()
    val allowed = mapOf("new" to setOf("in_progress", "cancelled"), "in_progress" to setOf("ready"), "ready" to setOf("issued"))
    if (status !in allowed[o.str("status")].orEmpty()) refuse(409, "Нельзя перевести заказ из статуса «${o.str("status")}» в «$status»")
    val lines = o.objs("materials")
    fun item(line: JsonObject) = materials.firstOrNull { it.num("id") == line.num("item_id") }
    when (status) {
        // Starting the work writes the norms off the stock.
        "in_progress" -> {
            if (settings(b).str("block_negative_stock") == "true")
                lines.firstOrNull { (item(it)?.dec("stock") ?: BigDecimal.ZERO) < it.dec("planned_qty") }
                    ?.let { refuse(409, "Не хватает материала «${it.str("item_name")}»") }
            lines.forEach { line -> item(line)?.let { it.put("stock", it.dec("stock") - line.dec("planned_qty")) } }
        }
        // Finishing corrects the stock by the actual usage.
        "ready" -> lines.forEach { line ->
            val actual = f["actual_qty[${line.num("id")}]"]?.replace(',', '.')?.toBigDecimalOrNull() ?: line.dec("planned_qty")
            if (actual < BigDecimal.ZERO) refuse(422, "Проверьте фактический расход")
            item(line)?.let { it.put("stock", it.dec("stock") - (actual - line.dec("planned_qty"))) }
            line.put("actual_qty", actual)
        }
        "issued" -> { if (o.str("payment_status") != "paid") refuse(409, "Заказ ещё не оплачен"); o.put("completed_at", stamp()) }
    }
    o.put("status", status)
    return obj("ok" to true, "error" to null, "order_id" to o.num("id"))
}
