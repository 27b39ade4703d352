// Stand-in for the app's backend: the ERP screens of native-screen.php (erp-overview, erp-items,
// erp-recipes, erp-stock, erp-accounts, erp-account-statement, erp-sales) and the document saves of
// "erp-actions" (items, recipes, production, inventory, purchases, payroll, money operations, their
// cancels by reversal, and the shop and external sales syncs). Stock lives by warehouse in "erp_stock"
// (quantity and value), money in "erp_transactions" on "erp_accounts": every document records the
// movements it made, so a balance is the opening balance plus the transactions and a reversal undoes
// exactly what the document did.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

private val ZERO = BigDecimal.ZERO
private val itemTypes = setOf("raw", "semi", "product", "goods", "packing")
private fun plain(v: BigDecimal) = v.stripTrailingZeros().toPlainString()
private fun Map<String, String>.dec(k: String) = this[k]?.replace(" ", "")?.replace(',', '.')?.toBigDecimalOrNull()
private fun Map<String, String>.id(k: String) = this[k]?.toLongOrNull() ?: 0L
private fun StandInServer.orgRows(name: String, ctx: Ctx) = rows(name).filter { it.num("organization_id") == ctx.org.num("id") }
private fun StandInServer.branchRows(name: String, b: JsonObject) = rows(name).filter { it.num("branch_id") == b.num("id") }
private fun StandInServer.number(name: String, prefix: String) = "$prefix-%03d".format(rows(name).size + 1)
private fun reason(f: Map<String, String>) = f["reason"].orEmpty().trim().takeIf { it.length >= 3 } ?: refuse(422, "Укажите причину")

private fun StandInServer.item(ctx: Ctx, id: Long) = orgRows("erp_items", ctx).firstOrNull { it.num("id") == id } ?: refuse(409, "Номенклатура не найдена")
private fun StandInServer.warehouse(b: JsonObject, id: Long) = branchRows("erp_warehouses", b).firstOrNull { it.num("id") == id } ?: refuse(422, "Выберите склад")
private fun StandInServer.account(ctx: Ctx, id: Long) = orgRows("erp_accounts", ctx).firstOrNull { it.num("id") == id } ?: refuse(422, "Выберите счёт")
private fun StandInServer.unitId(ctx: Ctx, item: JsonObject) =
    item.num("unit_id").takeIf { it > 0 } ?: orgRows("erp_units", ctx).firstOrNull { it.str("name") == item.str("unit") }?.num("id") ?: 0L

/** The balance of an account: its opening balance plus every transaction on it. */
internal fun StandInServer.erpBalance(account: JsonObject): BigDecimal =
    rows("erp_transactions").filter { it.num("account_id") == account.num("id") }.fold(account.dec("opening_balance")) { s, t -> s + t.dec("amount_delta") }

/** The day a statement opens on: the account's last operation day, else today. */
private fun StandInServer.statementDate(account: JsonObject) =
    rows("erp_transactions").filter { it.num("account_id") == account.num("id") }.maxOfOrNull { it.str("transaction_date").take(10) } ?: now().toLocalDate().toString()

private fun StandInServer.stockRow(itemId: Long, warehouseId: Long): JsonObject =
    rows("erp_stock").firstOrNull { it.num("item_id") == itemId && it.num("warehouse_id") == warehouseId }
        ?: obj("item_id" to itemId, "warehouse_id" to warehouseId, "quantity" to 0, "value" to 0).also { table("erp_stock").add(it) }

/** Moves stock: in at the given value, out at the average cost; refuses to go below zero. Returns the movement. */
private fun StandInServer.move(ctx: Ctx, itemId: Long, warehouseId: Long, quantity: BigDecimal, value: BigDecimal? = null): JsonObject {
    val row = stockRow(itemId, warehouseId)
    val have = row.dec("quantity")
    if (have + quantity < ZERO) refuse(409, "Недостаточно «${item(ctx, itemId).str("name")}» на складе: нужно ${plain(quantity.negate())}, есть ${plain(have)}")
    val moved = value ?: if (have.signum() == 0) ZERO else row.dec("value").multiply(quantity).divide(have, 2, RoundingMode.HALF_UP)
    row.put("quantity", have + quantity)
    row.put("value", if ((have + quantity).signum() == 0) ZERO else row.dec("value") + moved)
    return obj("item_id" to itemId, "warehouse_id" to warehouseId, "quantity" to quantity, "value" to moved)
}

/** Undoes a document's stock movements, last first. */
private fun StandInServer.revert(ctx: Ctx, movements: List<JsonObject>) {
    movements.filter { it.dec("quantity") > ZERO }.forEach {
        if (stockRow(it.num("item_id"), it.num("warehouse_id")).dec("quantity") < it.dec("quantity")) refuse(409, "«${item(ctx, it.num("item_id")).str("name")}» уже израсходован: отмена невозможна")
    }
    movements.reversed().forEach { move(ctx, it.num("item_id"), it.num("warehouse_id"), it.dec("quantity").negate(), it.dec("value").negate()) }
}

private fun StandInServer.transaction(account: JsonObject, no: String, delta: BigDecimal, reference: String, note: String = ""): Long {
    val id = nextId("erp_transactions")
    table("erp_transactions").add(obj("id" to id, "account_id" to account.num("id"), "transaction_no" to no, "transaction_date" to stamp(),
        "amount_delta" to delta, "gross_amount" to delta.abs(), "commission_amount" to 0, "commission_known" to true,
        "reference" to reference, "note" to note, "revision" to 1))
    return id
}

/** Cancels a transaction by a reversing one on the same account. */
private fun StandInServer.reverseTransaction(id: Long, no: String) {
    val t = rows("erp_transactions").firstOrNull { it.num("id") == id } ?: return
    val account = rows("erp_accounts").first { it.num("id") == t.num("account_id") }
    transaction(account, no, t.dec("amount_delta").negate(), "Сторно ${t.str("transaction_no")}")
}

// ---- screens ----

private fun StandInServer.itemRow(ctx: Ctx, it: JsonObject) = obj(
    "id" to it.num("id"), "name" to it.str("name"), "sku" to it.str("sku"), "item_type" to it.str("item_type"), "unit" to it.str("unit"),
    "unit_id" to unitId(ctx, it), "min_stock" to it.dec("min_stock"), "track_batches" to (it.str("track_batches") == "true"),
)

private fun StandInServer.base(ctx: Ctx, b: JsonObject) = obj(
    "ok" to true, "error" to null, "can_write" to true,
    "warehouses" to branchRows("erp_warehouses", b).map { obj("id" to it.num("id"), "name" to it.str("name")) },
    "units" to orgRows("erp_units", ctx).map { obj("id" to it.num("id"), "name" to it.str("name")) },
    "items" to orgRows("erp_items", ctx).sortedBy { it.str("name") }.map { itemRow(ctx, it) },
    "accounts" to orgRows("erp_accounts", ctx).map { obj("id" to it.num("id"), "name" to it.str("name"), "balance" to erpBalance(it), "statement_date" to statementDate(it)) },
)

private fun StandInServer.stockRows(ctx: Ctx, b: JsonObject): List<JsonObject> {
    val warehouses = branchRows("erp_warehouses", b).map { it.num("id") }.toSet()
    val stock = rows("erp_stock").filter { it.num("warehouse_id") in warehouses }
    return orgRows("erp_items", ctx).sortedBy { it.str("name") }.map { item ->
        val mine = stock.filter { it.num("item_id") == item.num("id") }
        val balance = mine.fold(ZERO) { s, r -> s + r.dec("quantity") }
        val min = item.dec("min_stock")
        itemRow(ctx, item).apply {
            put("balance", balance); put("stock_value", mine.fold(ZERO) { s, r -> s + r.dec("value") })
            put("low_stock", min > ZERO && balance < min); put("shortage", (min - balance).max(ZERO))
        }
    }
}

private fun summary(rows: List<JsonObject>): JsonObject {
    val low = rows.filter { it.str("low_stock") == "true" }
    val demands = low.filter { it.str("item_type") == "product" || it.str("item_type") == "semi" }
    return obj("stock_value" to rows.fold(ZERO) { s, r -> s + r.dec("stock_value") }, "low_stock" to low.size,
        "open_demands" to demands.size, "shortage_qty" to demands.fold(ZERO) { s, r -> s + r.dec("shortage") })
}

private fun doc(d: JsonObject, title: String, details: String) = obj(
    "id" to d.num("id"), "document_no" to d.str("document_no"), "title" to title, "date" to d.str("date"), "details" to details,
    "status" to d.str("status").ifBlank { "posted" }, "reversal_document_no" to d.str("reversal_document_no"),
)

private fun StandInServer.accountName(id: Long) = rows("erp_accounts").firstOrNull { it.num("id") == id }?.str("name").orEmpty()

/** The ERP screens other than the output report; null for a screen it doesn't know. */
internal fun StandInServer.erpDocumentScreen(ctx: Ctx, b: JsonObject, call: Call): JsonObject? {
    val reply = base(ctx, b)
    val items = orgRows("erp_items", ctx).associateBy { it.num("id") }
    when (call.q("screen")) {
        "erp-items", "erp-accounts" -> {}
        "erp-overview" -> {
            reply.put("summary", summary(stockRows(ctx, b)))
            val users = orgRows("users", ctx).associateBy { it.num("id") }
            reply.put("employees", users.values.map { obj("id" to it.num("id"), "full_name" to it.str("name"), "role" to it.str("role")) })
            reply.put("accruals", branchRows("erp_payroll_accruals", b).sortedByDescending { it.num("id") }.map {
                doc(it, "Зарплата: ${users[it.num("employee_id")]?.str("name").orEmpty()}", "${plain(it.dec("total"))} ₸ · ${if (it.str("status") == "paid") "оплачено" else "к оплате"}")
                    .apply { put("total", it.dec("total")) }
            })
            reply.put("documents", branchRows("erp_finance_ops", b).sortedByDescending { it.num("id") }.map {
                doc(it, "${if (it.str("kind") == "income") "Приход" else "Расход"} ${plain(it.dec("amount"))} ₸", "${accountName(it.num("account_id"))} · ${it.str("note")}")
            })
        }
        "erp-recipes" -> {
            reply.put("recipes", orgRows("erp_recipes", ctx).map { r ->
                val item = items[r.num("item_id")]
                obj("id" to r.num("id"), "item_id" to r.num("item_id"), "name" to item?.str("name").orEmpty(), "unit" to item?.str("unit").orEmpty(),
                    "output_qty" to r.dec("output_qty"), "lines" to r.objs("lines").map { l ->
                        obj("item_id" to l.num("item_id"), "name" to items[l.num("item_id")]?.str("name").orEmpty(), "unit" to items[l.num("item_id")]?.str("unit").orEmpty(),
                            "quantity" to l.dec("quantity"), "waste_percent" to l.dec("waste_percent"))
                    })
            })
            reply.put("productions", branchRows("erp_productions", b).sortedByDescending { it.str("date") + "%06d".format(it.num("id")) }.map {
                doc(it, items[it.num("item_id")]?.str("name").orEmpty(), "${plain(it.dec("quantity").takeIf { q -> q > ZERO } ?: it.dec("weight_kg"))} ${items[it.num("item_id")]?.str("unit").orEmpty()}")
            })
            reply.put("shop_synced_at", rows("erp_syncs").lastOrNull { it.num("branch_id") == b.num("id") && it.str("kind") == "shop_stock" }?.str("at").orEmpty())
        }
        "erp-stock" -> {
            val list = stockRows(ctx, b)
            reply.put("summary", summary(list)); reply.put("rows", list)
            val warehouses = branchRows("erp_warehouses", b).associateBy { it.num("id") }
            reply.put("locations", rows("erp_stock").filter { it.num("warehouse_id") in warehouses.keys }.map {
                obj("item_id" to it.num("item_id"), "warehouse_id" to it.num("warehouse_id"), "warehouse" to warehouses[it.num("warehouse_id")]?.str("name").orEmpty(), "quantity" to it.dec("quantity"))
            })
            reply.put("purchases", branchRows("erp_purchases", b).sortedByDescending { it.num("id") }.map {
                val remaining = if (it.str("status") == "cancelled") ZERO else it.dec("total") - it.dec("paid")
                doc(it, it.str("supplier"), "${plain(it.dec("total"))} ₸ · оплачено ${plain(it.dec("paid"))} ₸").apply { put("total", it.dec("total")); put("remaining", remaining) }
            })
        }
        "erp-account-statement" -> return statement(ctx, call)
        "erp-sales" -> return sales(ctx, call)
        else -> return null
    }
    return reply
}

/** An account's operations of a period, 20 to a page, newest first, with the period's totals. */
private fun StandInServer.statement(ctx: Ctx, call: Call): JsonObject {
    val account = account(ctx, call.q("account_id").toLongOrNull() ?: 0)
    val from = runCatching { LocalDate.parse(call.q("from")) }.getOrNull()
    val to = runCatching { LocalDate.parse(call.q("to")) }.getOrNull()
    if (from == null || to == null || from.isAfter(to)) refuse(422, "Дата окончания должна быть не раньше даты начала.")
    val page = (call.q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
    val all = rows("erp_transactions").filter { it.num("account_id") == account.num("id") }
    val before = all.filter { it.str("transaction_date").take(10) < from.toString() }
    val within = all.filter { it.str("transaction_date").take(10) in from.toString()..to.toString() }
        .sortedWith(compareByDescending<JsonObject> { it.str("transaction_date") }.thenByDescending { it.num("id") })
    val opening = before.fold(account.dec("opening_balance")) { s, t -> s + t.dec("amount_delta") }
    val incomes = within.filter { it.dec("amount_delta") >= ZERO }
    val sum = obj(
        "opening_balance" to opening, "gross_income" to incomes.fold(ZERO) { s, t -> s + t.dec("gross_amount") },
        "commission" to incomes.fold(ZERO) { s, t -> s + t.dec("commission_amount") }, "net_income" to incomes.fold(ZERO) { s, t -> s + t.dec("amount_delta") },
        "expense" to within.filter { it.dec("amount_delta") < ZERO }.fold(ZERO) { s, t -> s - t.dec("amount_delta") },
        "closing_balance" to within.fold(opening) { s, t -> s + t.dec("amount_delta") },
        "unknown_commissions" to incomes.count { it.str("commission_known") != "true" },
    )
    val shown = within.drop((page - 1) * 20).take(20).map { t ->
        t.deepCopy().apply { put("net_amount", t.dec("amount_delta")); put("can_edit", false) }
    }
    return obj("ok" to true, "error" to null, "from" to from.toString(), "to" to to.toString(), "summary" to sum,
        "operations" to shown, "page" to page, "has_more" to (page * 20 < within.size))
}

/** The sales of a period (day, week, month, year or custom) by source, with the stores' sync status. */
private fun StandInServer.sales(ctx: Ctx, call: Call): JsonObject {
    val today = now().toLocalDate()
    val (from, to) = when (call.q("period")) {
        "day" -> today to today
        "week" -> today.minusDays(6) to today
        "month" -> today.withDayOfMonth(1) to today
        "year" -> today.withDayOfYear(1) to today
        "custom" -> (runCatching { LocalDate.parse(call.q("from")) to LocalDate.parse(call.q("to")) }.getOrNull() ?: refuse(422, "Проверьте период"))
            .also { if (it.first.isAfter(it.second)) refuse(422, "Дата окончания должна быть не раньше даты начала.") }
        else -> refuse(422, "Неизвестный период")
    }
    val inPeriod = orgRows("erp_sales", ctx).filter { it.str("date").take(10) in from.toString()..to.toString() }
        .sortedWith(compareByDescending<JsonObject> { it.str("date") }.thenByDescending { it.num("id") })
    fun known(r: JsonObject) = r.str("commission").isNotBlank()
    fun net(r: JsonObject) = r.dec("gross") - r.dec("commission") - r.dec("debits")
    fun totals(list: List<JsonObject>) = obj(
        "known_gross" to list.filter(::known).fold(ZERO) { s, r -> s + r.dec("gross") }, "known_commission" to list.fold(ZERO) { s, r -> s + r.dec("commission") },
        "debits" to list.fold(ZERO) { s, r -> s + r.dec("debits") }, "net" to list.fold(ZERO) { s, r -> s + net(r) },
        "receipts" to list.size, "unknown_commissions" to list.count { !known(it) },
        "top_items" to list.groupBy { it.str("product_name") }.map { (name, l) -> obj("name" to name, "quantity" to l.sumOf { it.num("quantity").coerceAtLeast(1) }) }
            .sortedByDescending { it.num("quantity") },
    )
    val filter = call.q("operation").ifBlank { "all" }
    val operations = inPeriod.filter { filter == "all" || it.str("source") == filter }
    val page = (call.q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
    val syncs = rows("erp_syncs").filter { it.num("organization_id") == ctx.org.num("id") && it.str("kind") == "external_sales" }
    val stores = orgRows("erp_sales", ctx).filter { it.str("source") == "shop" }.map { it.str("store_name") }.distinct()
    return obj(
        "ok" to true, "error" to null, "period" to obj("from" to from.toString(), "to" to to.toString()),
        "summary" to totals(inPeriod),
        "sources" to obj("academy" to totals(inPeriod.filter { it.str("source") == "academy" }), "shop" to totals(inPeriod.filter { it.str("source") == "shop" })),
        "external_sync" to obj(
            "shop" to obj("stores_ok_total" to stores.size, "total_stores" to stores.size, "sales_ok_total" to if (syncs.isEmpty()) 0 else stores.size,
                "last_sync_at" to syncs.lastOrNull()?.str("at"), "stores" to stores.map { obj("name" to it, "ok" to true) }),
            "academy" to obj("ok" to 1, "last_sync_at" to syncs.lastOrNull()?.str("at")),
        ),
        "daily" to inPeriod.groupBy { it.str("date").take(10) }.toSortedMap().map { (d, l) -> obj("date" to d, "total" to l.fold(ZERO) { s, r -> s + net(r) }) },
        "operations" to operations.drop((page - 1) * 50).take(50).map { r ->
            obj("id" to r.num("id"), "type" to "purchase", "source" to if (r.str("source") == "shop") "external" else "academy",
                "product_name" to r.str("product_name"), "product_sale_id" to "S-${r.num("id")}", "date" to r.str("date"), "net" to net(r),
                "debits" to r.dec("debits"), "commission" to r.dec("commission"), "commission_known" to known(r), "credits" to r.dec("gross") - r.dec("commission"),
                "external_sale" to if (r.str("source") == "shop") obj("store_name" to r.str("store_name"), "item_name" to r.str("item_name"), "quantity" to r.num("quantity"),
                    "total" to r.dec("gross"), "commission" to r.dec("commission"), "commission_percent" to r.num("commission_percent")) else null)
        },
        "page" to page, "total" to operations.size, "has_more" to (page * 50 < operations.size),
    )
}

// ---- erp-actions ----

/** The document saves of erp-actions (run once per operation_id by the caller). */
internal fun StandInServer.erpDocumentAction(ctx: Ctx, b: JsonObject, f: Map<String, String>): JsonObject {
    fun ok(message: String, vararg more: Pair<String, Any?>) = obj("ok" to true, "error" to null, "message" to message, *more)
    when (f["action"].orEmpty()) {
        "item_save" -> {
            val name = f["name"].orEmpty().trim().takeIf { it.length >= 2 } ?: refuse(422, "Укажите название")
            val type = f["item_type"].orEmpty().takeIf { it in itemTypes } ?: refuse(422, "Выберите тип")
            val unit = orgRows("erp_units", ctx).firstOrNull { it.num("id") == f.id("unit_id") } ?: refuse(422, "Выберите единицу")
            val min = f.dec("min_stock")?.takeIf { it >= ZERO } ?: refuse(422, "Проверьте минимальный остаток")
            val item = if (f.id("item_id") > 0) item(ctx, f.id("item_id"))
            else obj("id" to nextId("erp_items"), "organization_id" to ctx.org.num("id"), "statistic_group" to "").also { table("erp_items").add(it) }
            item.put("name", name); item.put("sku", f["sku"].orEmpty().trim()); item.put("item_type", type); item.put("unit_id", unit.num("id"))
            item.put("unit", unit.str("name")); item.put("min_stock", min); item.put("track_batches", f["track_batches"] == "1")
            return ok("Позиция «$name» сохранена", "item" to itemRow(ctx, item))
        }
        "recipe_save" -> {
            val output = item(ctx, f.id("item_id"))
            val qty = f.dec("output_qty")?.takeIf { it > ZERO } ?: refuse(422, "Укажите выход")
            val lines = runCatching { JsonParser.parseString(f["lines_json"].orEmpty()).asJsonArray.map { it.asJsonObject } }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: refuse(422, "Добавьте сырьё")
            val stored = JsonArray()
            lines.forEach { l ->
                item(ctx, l.num("item_id"))
                val q = l.dec("quantity").takeIf { it > ZERO } ?: refuse(422, "Укажите количество сырья")
                val waste = l.dec("waste_percent").takeIf { it >= ZERO && it < BigDecimal(100) } ?: refuse(422, "Потери — от 0 до 100%")
                stored.add(obj("item_id" to l.num("item_id"), "quantity" to q, "waste_percent" to waste))
            }
            val recipe = orgRows("erp_recipes", ctx).firstOrNull { it.num("id") == f.id("recipe_id") && f.id("recipe_id") > 0 }
                ?: obj("id" to nextId("erp_recipes"), "organization_id" to ctx.org.num("id")).also { table("erp_recipes").add(it) }
            recipe.put("item_id", output.num("id")); recipe.put("output_qty", qty); recipe.put("lines", stored)
            return ok("Техкарта «${output.str("name")}» сохранена")
        }
        "production_post" -> {
            val recipe = orgRows("erp_recipes", ctx).firstOrNull { it.num("id") == f.id("recipe_id") } ?: refuse(422, "Выберите техкарту")
            val warehouse = warehouse(b, f.id("warehouse_id"))
            val qty = f.dec("quantity")?.takeIf { it > ZERO } ?: refuse(422, "Укажите количество")
            val factor = qty.divide(recipe.dec("output_qty"), 6, RoundingMode.HALF_UP)
            val needs = recipe.objs("lines").map { l ->
                l.num("item_id") to l.dec("quantity").multiply(factor).multiply(BigDecimal.ONE + l.dec("waste_percent").movePointLeft(2)).setScale(3, RoundingMode.HALF_UP)
            }
            needs.forEach { (id, need) -> val have = stockRow(id, warehouse.num("id")).dec("quantity"); if (have < need) refuse(409, "Недостаточно «${item(ctx, id).str("name")}» на складе: нужно ${plain(need)}, есть ${plain(have)}") }
            val out = needs.map { (id, need) -> move(ctx, id, warehouse.num("id"), need.negate()) }
            val cost = out.fold(ZERO) { s, m -> s - m.dec("value") }
            val movements = out + move(ctx, recipe.num("item_id"), warehouse.num("id"), qty, cost)
            val product = item(ctx, recipe.num("item_id"))
            val no = number("erp_productions", "ПР")
            table("erp_productions").add(obj("id" to nextId("erp_productions"), "branch_id" to b.num("id"), "document_no" to no, "operation" to "Выпуск",
                "date" to stamp(), "item_id" to product.num("id"), "quantity" to qty, "weight_kg" to if (product.str("unit") == "кг") qty else ZERO,
                "recipe_id" to recipe.num("id"), "warehouse_id" to warehouse.num("id"), "movements" to movements, "status" to "posted"))
            return ok("Выпуск «${product.str("name")}» ${plain(qty)} ${product.str("unit")} проведён", "document_no" to no)
        }
        "set_actual_stock" -> {
            val item = item(ctx, f.id("item_id"))
            val warehouse = warehouse(b, f.id("warehouse_id"))
            val actual = f.dec("actual_quantity")?.takeIf { it >= ZERO } ?: refuse(422, "Укажите фактическое количество")
            val why = reason(f)
            val row = stockRow(item.num("id"), warehouse.num("id"))
            val diff = actual - row.dec("quantity")
            val unitCost = if (row.dec("quantity").signum() == 0) ZERO else row.dec("value").divide(row.dec("quantity"), 2, RoundingMode.HALF_UP)
            val movement = move(ctx, item.num("id"), warehouse.num("id"), diff, if (diff > ZERO) diff.multiply(unitCost) else null)
            table("erp_adjustments").add(obj("id" to nextId("erp_adjustments"), "branch_id" to b.num("id"), "movement" to movement, "reason" to why, "at" to stamp()))
            return ok("Остаток «${item.str("name")}» на складе «${warehouse.str("name")}»: ${plain(actual)} ${item.str("unit")}")
        }
        "purchase_receive" -> {
            val warehouse = warehouse(b, f.id("warehouse_id"))
            val lines = runCatching { JsonParser.parseString(f["lines_json"].orEmpty()).asJsonArray.map { it.asJsonObject } }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: refuse(422, "Добавьте позиции")
            lines.forEach { l ->
                item(ctx, l.num("item_id"))
                if (l.dec("quantity") <= ZERO) refuse(422, "Укажите количество")
                if (l.dec("unit_cost") < ZERO) refuse(422, "Проверьте цену")
            }
            val movements = lines.map { l -> move(ctx, l.num("item_id"), warehouse.num("id"), l.dec("quantity"), l.dec("quantity").multiply(l.dec("unit_cost")).setScale(2, RoundingMode.HALF_UP)) }
            val total = movements.fold(ZERO) { s, m -> s + m.dec("value") }
            val no = number("erp_purchases", "ЗК")
            table("erp_purchases").add(obj("id" to nextId("erp_purchases"), "branch_id" to b.num("id"), "document_no" to no,
                "supplier" to f["supplier"].orEmpty().ifBlank { "Без поставщика" }, "date" to stamp(), "status" to "received", "warehouse_id" to warehouse.num("id"),
                "total" to total, "paid" to 0, "movements" to movements, "lines" to lines))
            return ok("Закупка оприходована на сумму ${plain(total)} ₸", "document_no" to no)
        }
        "purchase_pay" -> {
            val purchase = branchRows("erp_purchases", b).firstOrNull { it.num("id") == f.id("purchase_id") } ?: refuse(409, "Закупка не найдена")
            if (purchase.str("status") != "received") refuse(409, "Закупка отменена")
            val account = account(ctx, f.id("account_id"))
            val remaining = purchase.dec("total") - purchase.dec("paid")
            val amount = f.dec("amount")?.takeIf { it > ZERO } ?: refuse(422, "Укажите сумму")
            if (amount > remaining) refuse(422, "Сумма больше долга по закупке: ${plain(remaining)} ₸")
            val tx = transaction(account, "ОП-${purchase.str("document_no")}", amount.negate(), "Оплата ${purchase.str("document_no")}")
            purchase.put("paid", purchase.dec("paid") + amount)
            purchase.add("transaction_ids", (purchase.getAsJsonArray("transaction_ids") ?: JsonArray()).apply { add(tx) })
            return ok("Оплата ${purchase.str("document_no")}: ${plain(amount)} ₸ со счёта «${account.str("name")}»")
        }
        "payroll_accrual_create" -> {
            val person = orgRows("users", ctx).firstOrNull { it.num("id") == f.id("employee_id") } ?: refuse(409, "Сотрудник не найден")
            val amount = f.dec("amount")?.takeIf { it > ZERO } ?: refuse(422, "Укажите зарплату")
            val mandatory = f.dec("mandatory_amount")?.takeIf { it >= ZERO } ?: refuse(422, "Проверьте обязательные платежи")
            val no = number("erp_payroll_accruals", "ЗП")
            table("erp_payroll_accruals").add(obj("id" to nextId("erp_payroll_accruals"), "branch_id" to b.num("id"), "document_no" to no, "employee_id" to person.num("id"),
                "amount" to amount, "mandatory_amount" to mandatory, "total" to amount + mandatory, "status" to "accrued", "date" to stamp()))
            return ok("Начислено $no: ${person.str("name")} — ${plain(amount + mandatory)} ₸")
        }
        "payroll_accrual_pay" -> {
            val accrual = branchRows("erp_payroll_accruals", b).firstOrNull { it.num("id") == f.id("accrual_id") } ?: refuse(409, "Начисление не найдено")
            if (accrual.str("status") != "accrued") refuse(409, "Начисление уже оплачено или отменено")
            val account = account(ctx, f.id("account_id"))
            accrual.put("transaction_id", transaction(account, "ОП-${accrual.str("document_no")}", accrual.dec("total").negate(), "Зарплата ${accrual.str("document_no")}"))
            accrual.put("status", "paid")
            return ok("Зарплата ${accrual.str("document_no")} оплачена со счёта «${account.str("name")}»")
        }
        "finance_operation" -> {
            val kind = f["kind"].orEmpty().takeIf { it == "income" || it == "expense" } ?: refuse(422, "Выберите приход или расход")
            val account = account(ctx, f.id("account_id"))
            val amount = f.dec("amount")?.takeIf { it > ZERO } ?: refuse(422, "Укажите сумму")
            val no = number("erp_finance_ops", "ФО")
            val tx = transaction(account, no, if (kind == "income") amount else amount.negate(), f["note"].orEmpty().ifBlank { no }, f["note"].orEmpty())
            table("erp_finance_ops").add(obj("id" to nextId("erp_finance_ops"), "branch_id" to b.num("id"), "document_no" to no, "kind" to kind, "account_id" to account.num("id"),
                "amount" to amount, "note" to f["note"].orEmpty(), "status" to "posted", "transaction_id" to tx, "date" to stamp()))
            return ok("${if (kind == "income") "Приход" else "Расход"} $no: ${plain(amount)} ₸ — «${account.str("name")}»")
        }
        "production_shop_sync" -> {
            val sent = stockRows(ctx, b).count { (it.str("item_type") == "product" || it.str("item_type") == "semi") && it.dec("balance") > ZERO }
            table("erp_syncs").add(obj("organization_id" to ctx.org.num("id"), "branch_id" to b.num("id"), "kind" to "shop_stock", "at" to stamp(), "sent_items" to sent))
            return ok("Остатки отправлены в Shop", "shop_stock" to obj("sent_items" to sent, "synced_at" to stamp()))
        }
        "external_sales_sync" -> {
            val pending = orgRows("erp_external_sales", ctx).filter { it.str("synced") != "true" }
            pending.forEach { s ->
                table("erp_sales").add(obj("id" to nextId("erp_sales"), "organization_id" to ctx.org.num("id"), "source" to "shop", "product_name" to s.str("item_name"),
                    "date" to s.str("date"), "gross" to s.dec("total"), "commission" to s.dec("total").multiply(s.dec("commission_percent")).movePointLeft(2), "debits" to 0,
                    "store_name" to s.str("store_name"), "item_name" to s.str("item_name"), "quantity" to s.num("quantity"), "commission_percent" to s.num("commission_percent")))
                s.put("synced", true)
            }
            table("erp_syncs").add(obj("organization_id" to ctx.org.num("id"), "branch_id" to b.num("id"), "kind" to "external_sales", "at" to stamp()))
            return ok("Продажи магазинов синхронизированы: ${pending.size}")
        }
    }
    val action = f["action"].orEmpty()
    if (!action.endsWith("_cancel")) refuse(422, "Действие «$action» недоступно для раздела «erp-actions»")
    val kind = action.removeSuffix("_cancel")
    val table = mapOf("production" to "erp_productions", "purchase" to "erp_purchases", "payroll_accrual" to "erp_payroll_accruals", "finance" to "erp_finance_ops")[kind]
        ?: refuse(422, "Действие «$action» недоступно для раздела «erp-actions»")
    val document = branchRows(table, b).firstOrNull { it.num("id") == f.id("${kind}_id") } ?: refuse(409, "Документ не найден")
    if (document.str("status") == "cancelled") refuse(409, "Документ уже отменён")
    val why = reason(f)
    val no = number("erp_reversals", "СТ")
    revert(ctx, document.objs("movements"))
    (document.ids("transaction_ids") + listOfNotNull(document.num("transaction_id").takeIf { it > 0 })).forEach { reverseTransaction(it, no) }
    document.put("status", "cancelled"); document.put("reversal_document_no", no); document.put("cancel_reason", why)
    table("erp_reversals").add(obj("id" to nextId("erp_reversals"), "document_no" to no, "kind" to kind, "target_id" to document.num("id"), "reason" to why, "at" to stamp()))
    return obj("ok" to true, "error" to null, "message" to "${document.str("document_no")} отменён", "reversal_document_no" to no)
}
