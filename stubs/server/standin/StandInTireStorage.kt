// Stand-in for the app's backend: tire storage on a tire branch. native-screen.php?screen=tire-storage
// (the branch's stored sets with their log, the intake catalogs, the company's contract readiness; with
// export=contract the set's storage contract as a real .pdf made with PDFBox), screen=tire-workspace (the
// tire home: jobs, posts, online bookings, storage counters, today's payments), and the tire-storage saves
// create_intake (multipart, with the set's photo) and set_status (stored -> ready -> issued, ready -> stored).
// All of it works on the stored tire_sets, tire_sizes, company_requisites, orders and tire_bookings.
package standin

import com.google.gson.JsonObject
import java.time.LocalDate

// Its contract is a file answer, FileReply (StandInReports.kt).

private val STATUS_LABELS = mapOf("stored" to "На хранении", "ready" to "Готово к выдаче", "issued" to "Выдано")
private val NEXT = mapOf("stored" to setOf("ready"), "ready" to setOf("issued", "stored"))
private val REQUISITES = listOf("legal_name" to "Наименование компании", "bin" to "БИН", "legal_address" to "Юридический адрес", "iban" to "Банковский счёт (IBAN)")

private fun StandInServer.storageOnly(ctx: Ctx) { if ("tire_storage" !in capabilities(ctx.user.str("role"))) refuse(403, "Нет доступа к хранению шин") }
private fun StandInServer.sets(b: JsonObject) = rows("tire_sets").filter { it.num("branch_id") == b.num("id") }
private fun StandInServer.sizes(ctx: Ctx) = rows("tire_sizes").filter { it.num("organization_id") == ctx.org.num("id") }
private fun StandInServer.requisites(ctx: Ctx) = rows("company_requisites").firstOrNull { it.num("organization_id") == ctx.org.num("id") } ?: JsonObject()
private fun lane(job: JsonObject) = job.str("service_lane").ifBlank { if (job.num("appointment_id") > 0) "booking" else "live" }
private fun JsonObject.copyOf(vararg keys: String) = obj(*keys.map { it to get(it) }.toTypedArray())

/** native-screen.php?screen=tire-storage: the sets of this point, newest first; export=contract answers the contract's PDF. */
internal fun StandInServer.tireStorageScreen(ctx: Ctx, b: JsonObject, call: Call): JsonObject {
    storageOnly(ctx)
    if (call.q("export") == "contract") throw FileReply("application/pdf", contractPdf(ctx, b, call.q("contract_id")))
    val req = requisites(ctx)
    val missing = REQUISITES.filter { req.str(it.first).isBlank() }.map { it.second }
    return obj("ok" to true, "error" to null,
        "sets" to sets(b).sortedByDescending { it.num("id") }.map { s ->
            s.copyOf("id", "status", "plate_number", "make_text", "model_text", "full_name", "brand", "model", "size_text", "quantity",
                "storage_location", "received_at", "storage_until", "storage_price", "photo_count", "contract_id", "contract_no", "contract_status",
                "received_by", "prepared_at", "prepared_by", "issued_at", "issued_by", "issued_event_at")
        },
        "status_labels" to STATUS_LABELS,
        "company_contract_readiness" to obj("ready" to (if (missing.isEmpty()) "true" else "false"), "missing" to missing),
        "makes" to rows("makes").map { it.copyOf("id", "name") },
        "models" to rows("models").map { it.copyOf("id", "make_id", "name", "vehicle_type_id") },
        "vehicle_types" to rows("vehicle_types").map { it.copyOf("id", "name") },
        "tire_sizes" to sizes(ctx).map { it.copyOf("id", "size_label", "storage_price") })
}

/** The tire-storage saves: create_intake takes a set in with its photo and contract, set_status moves it on. */
internal fun StandInServer.tireStorageAction(ctx: Ctx, b: JsonObject, action: String, f: Map<String, String>, photo: Int): JsonObject {
    val who = ctx.user.str("name")
    if (action == "set_status") {
        val s = sets(b).firstOrNull { it.num("id") == f["id"]?.toLongOrNull() } ?: refuse(409, "Комплект не найден")
        val next = f["status"].orEmpty()
        if (next !in NEXT[s.str("status")].orEmpty()) refuse(409, "Комплект «${STATUS_LABELS[s.str("status")]}» нельзя перевести в «${STATUS_LABELS[next] ?: next}»")
        when (next) {
            "ready" -> { s.put("prepared_at", stamp()); s.put("prepared_by", who) }
            "issued" -> {
                if (s.str("contract_status") != "active") refuse(409, "Клиент должен подписать договор перед выдачей")
                s.put("issued_at", stamp()); s.put("issued_event_at", stamp()); s.put("issued_by", who)
            }
            "stored" -> { s.put("prepared_at", null); s.put("prepared_by", null) }
        }
        s.put("status", next)
        return obj("ok" to true, "error" to null, "storage_id" to s.num("id"))
    }
    if (REQUISITES.any { requisites(ctx).str(it.first).isBlank() }) refuse(422, "Заполните реквизиты компании для договора")
    fun need(key: String, error: String) = f[key].orEmpty().trim().ifBlank { refuse(422, error) }
    val name = need("customer_name", "Укажите имя клиента")
    if (f["phone"].orEmpty().filter(Char::isDigit).length !in 10..15) refuse(422, "Проверьте телефон клиента")
    if (f["iin"].orEmpty().let { it.length != 12 || !it.all(Char::isDigit) }) refuse(422, "ИИН состоит из 12 цифр")
    need("identity_document_number", "Укажите номер документа"); need("identity_issued_by", "Укажите, кем выдан документ"); need("residence_address", "Укажите адрес проживания")
    if (f["identity_consent"] != "1") refuse(422, "Нужно согласие клиента на электронный договор")
    val plate = need("plate_number", "Укажите госномер").uppercase().filter { !it.isWhitespace() }
    val model = rows("models").firstOrNull { it.num("id") == f["model_id"]?.toLongOrNull() }
    val (make, modelName) = if (f["custom_vehicle"] == "1") need("custom_make", "Укажите марку") to need("custom_model", "Укажите модель")
        else (model ?: refuse(422, "Выберите модель")).let { m -> rows("makes").first { it.num("id") == m.num("make_id") }.str("name") to m.str("name") }
    val size = sizes(ctx).firstOrNull { it.num("id") == f["tire_size_id"]?.toLongOrNull() } ?: refuse(422, "Выберите размер шин")
    val quantity = f["quantity"]?.toIntOrNull()?.takeIf { it in 1..8 } ?: refuse(422, "Количество от 1 до 8")
    val location = need("storage_location", "Укажите ячейку")
    if (sets(b).any { it.str("storage_location").equals(location, true) && it.str("status") != "issued" }) refuse(409, "Ячейка $location занята")
    val (from, until) = runCatching { LocalDate.parse(f["received_at"]) to LocalDate.parse(f["storage_until"]) }.getOrNull() ?: refuse(422, "Проверьте даты хранения")
    if (!until.isAfter(from)) refuse(422, "Срок хранения должен быть позже даты приёмки")
    val price = f["storage_price"]?.toLongOrNull()?.takeIf { it > 0 } ?: refuse(422, "Укажите стоимость хранения")
    if (photo <= 0) refuse(422, "Нужна фотография комплекта")
    val id = nextId("tire_sets")
    table("tire_sets").add(obj("id" to id, "organization_id" to ctx.org.num("id"), "branch_id" to b.num("id"), "status" to "stored",
        "plate_number" to plate, "make_text" to make, "model_text" to modelName, "full_name" to name, "phone" to f["phone"], "iin" to f["iin"],
        "identity_document_type" to f["identity_document_type"], "identity_document_number" to f["identity_document_number"],
        "residence_address" to f["residence_address"], "tire_season" to f["tire_season"], "wheel_set_type" to f["wheel_set_type"],
        "brand" to f["brand"].orEmpty(), "model" to f["model"].orEmpty(), "size_text" to size.str("size_label"), "quantity" to quantity,
        "storage_location" to location, "received_at" to from.toString(), "storage_until" to until.toString(), "storage_price" to price,
        "estimated_value" to f["estimated_value"].orEmpty(), "condition_notes" to f["condition_notes"].orEmpty(), "photo_count" to 1, "photo_size" to photo,
        "contract_id" to id, "contract_no" to "ДХ-%05d".format(id), "contract_status" to "pending_signature", "received_by" to who))
    return obj("ok" to true, "error" to null, "storage_id" to id)
}

/** The storage contract of one set of this point, as a PDF of labelled lines. */
private fun StandInServer.contractPdf(ctx: Ctx, b: JsonObject, contractId: String): ByteArray {
    val s = sets(b).firstOrNull { it.str("contract_id") == contractId && contractId.isNotBlank() } ?: refuse(404, "Договор не найден")
    val req = requisites(ctx)
    val lines = listOf("Договор хранения шин № ${s.str("contract_no")}" to "", "Хранитель" to "${req.str("legal_name")}, БИН ${req.str("bin")}",
        "Адрес хранителя" to req.str("legal_address"), "Счёт" to req.str("iban"), "Поклажедатель" to "${s.str("full_name")}, ИИН ${s.str("iin")}",
        "Телефон" to s.str("phone"), "Документ" to s.str("identity_document_number"), "Адрес" to s.str("residence_address"),
        "Автомобиль" to "${s.str("plate_number")} ${s.str("make_text")} ${s.str("model_text")}",
        "Комплект" to "${s.str("brand")} ${s.str("model")} ${s.str("size_text")}, ${s.str("quantity")} шт.", "Место хранения" to s.str("storage_location"),
        "Срок" to "${s.str("received_at")} — ${s.str("storage_until")}", "Стоимость хранения" to "${s.str("storage_price")} тг",
        "Оценочная стоимость" to s.str("estimated_value"), "Состояние" to s.str("condition_notes"), "Точка" to b.str("name"),
        "Статус договора" to (if (s.str("contract_status") == "active") "подписан" else "ожидает подписи"))
    return pdf(lines)
}

/** native-screen.php?screen=tire-workspace: the tire home of this point. */
internal fun StandInServer.tireWorkspaceScreen(ctx: Ctx, b: JsonObject): JsonObject {
    val caps = capabilities(ctx.user.str("role"))
    val today = now().toLocalDate()
    val jobs = rows("orders").filter { it.str("kind") == "tire" && it.num("branch_id") == b.num("id") }
    val working = jobs.filter { it.str("status") == "in_progress" }
    val points = branchesOf(ctx.user).filter { it.str("business_unit_code") == "tires" }
    val pending = rows("tire_bookings").filter { it.str("status") == "pending" && points.any { p -> p.num("id") == it.num("branch_id") } }
    val paid = jobs.filter { it.num("paid") > 0 && it.str("paid_at").startsWith(today.toString()) }
    val sets = sets(b).filter { it.str("status") != "issued" }
    return obj("ok" to true, "error" to null,
        "jobs" to obj("new" to jobs.count { it.str("status") == "new" }, "in_progress" to working.size),
        "busy" to obj("booking" to working.any { lane(it) == "booking" }.toString(), "live" to working.any { lane(it) == "live" }.toString()),
        "bookings_overview" to obj("total" to pending.size, "branches" to points.map { p ->
            val mine = pending.filter { it.num("branch_id") == p.num("id") }
            obj("id" to p.num("id"), "name" to p.str("name"), "booking" to mine.count { it.str("lane") != "live" }, "live" to mine.count { it.str("lane") == "live" })
        }),
        "can_reports" to ("reports" in caps).toString(), "can_storage" to ("tire_storage" in caps).toString(),
        "counts" to obj("stored" to sets.count { it.str("status") == "stored" }, "ready" to sets.count { it.str("status") == "ready" },
            "contracts_pending" to sets.count { it.str("contract_status") != "active" },
            "expiring" to sets.count { runCatching { !LocalDate.parse(it.str("storage_until")).isAfter(today.plusDays(30)) }.getOrDefault(false) }),
        "received_today" to (if ("reports" in caps) paid.sumOf { it.num("paid") } else null),
        "payments_today" to paid.groupBy { it.str("payment_method") }.map { (m, l) -> obj("method" to m, "amount" to l.sumOf { it.num("paid") }) })
}
