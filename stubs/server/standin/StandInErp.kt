// Stand-in for the app's backend: the production (ERP) branch's screens of native-screen.php
// ("erp-production-statistics", and in StandInErpDocuments.kt the overview, items, recipes, stock,
// accounts, statement and sales) and its direct saves on "erp-actions" (production_weight_confirm,
// statistics_product_save here, the documents there), worked on the in-memory state of StandInServer:
// the items in "erp_items" and the production documents in "erp_productions".
package standin

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDate


private fun StandInServer.erp(ctx: Ctx) { if ("erp_manage" !in capabilities(ctx.user.str("role"))) refuse(403, "Нет доступа к производству") }
private fun StandInServer.items(ctx: Ctx) = rows("erp_items").filter { it.num("organization_id") == ctx.org.num("id") }
// A cancelled (reversed) production document no longer counts.
private fun StandInServer.productions(b: JsonObject) = rows("erp_productions").filter { it.num("branch_id") == b.num("id") && it.str("status") != "cancelled" }

/** The ERP screens; null when [call] names none of them. */
internal fun StandInServer.erpScreen(ctx: Ctx, b: JsonObject, call: Call): JsonObject? = when (call.q("screen")) {
    "erp-production-statistics" -> { erp(ctx); productionStatistics(ctx, b, call) }
    else -> if (call.q("screen").startsWith("erp-")) { erp(ctx); erpDocumentScreen(ctx, b, call) } else null
}

/** Production output of the period by the items' statistic groups; packing and ignored items add nothing to the totals. */
private fun StandInServer.productionStatistics(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    val from = runCatching { LocalDate.parse(call.q("from")) }.getOrNull()
    val to = runCatching { LocalDate.parse(call.q("to")) }.getOrNull()
    if (from == null || to == null || from.isAfter(to)) refuse(422, "Проверьте даты периода")
    val items = items(ctx).associateBy { it.num("id") }
    val docs = productions(b).filter { it.str("date").take(10) in from.toString()..to.toString() }.sortedByDescending { it.str("date") }
    fun group(d: JsonObject) = items[d.num("item_id")]?.str("statistic_group").orEmpty()
    fun total(g: String) = docs.filter { group(it) == g }.fold(BigDecimal.ZERO) { s, d -> s + d.dec("weight_kg") }
    val unclassified = docs.filter { group(it).isBlank() }
    val products = docs.groupBy { group(it) to it.num("item_id") }.map { (key, list) ->
        obj("group" to key.first, "item_id" to key.second, "name" to items[key.second]?.str("name").orEmpty(),
            "document_count" to list.size, "weight_kg" to list.fold(BigDecimal.ZERO) { s, d -> s + d.dec("weight_kg") })
    }
    return obj("ok" to true, "error" to null, "from" to from.toString(), "to" to to.toString(),
        "totals" to obj("dough" to obj("total" to total("dough")), "finished" to obj("total" to total("finished"))),
        "unclassified_count" to unclassified.map { it.num("item_id") }.distinct().size,
        "unclassified_weight_kg" to unclassified.fold(BigDecimal.ZERO) { s, d -> s + d.dec("weight_kg") },
        "products" to products,
        "operations" to docs.map { d ->
            obj("id" to d.num("id"), "group" to group(d), "document_no" to d.str("document_no"), "operation" to d.str("operation"),
                "date" to d.str("date"), "name" to items[d.num("item_id")]?.str("name").orEmpty(), "item_id" to d.num("item_id"))
        })
}

/** The direct saves of the ERP screens (run once per operation_id by the caller). */
internal fun StandInServer.erpAction(ctx: Ctx, b: JsonObject, f: Map<String, String>): JsonObject {
    erp(ctx)
    when (f["action"]) {
        "production_weight_confirm" -> {
            val doc = productions(b).firstOrNull { it.num("id") == f["production_id"]?.toLongOrNull() } ?: refuse(409, "Документ выпуска не найден")
            val weight = f["weight_kg"]?.replace(',', '.')?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: refuse(422, "Укажите вес")
            val reason = f["reason"].orEmpty().trim().takeIf { it.length >= 3 } ?: refuse(422, "Укажите причину")
            doc.put("weight_kg", weight); doc.put("weight_reason", reason); doc.put("weight_confirmed_by", ctx.user.num("id"))
            return obj("ok" to true, "error" to null, "message" to "Вес ${doc.str("document_no")} сохранён")
        }
        "statistics_product_save" -> {
            val item = items(ctx).firstOrNull { it.num("id") == f["item_id"]?.toLongOrNull() } ?: refuse(409, "Номенклатура не найдена")
            val group = f["statistic_group"].orEmpty().takeIf { it in setOf("dough", "finished", "ignore") } ?: refuse(422, "Неизвестный раздел")
            item.put("statistic_group", group)
            return obj("ok" to true, "error" to null, "message" to "Раздел «${item.str("name")}» сохранён")
        }
        else -> return erpDocumentAction(ctx, b, f)
    }
}
