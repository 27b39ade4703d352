/*
 * Turns a new-request draft into form fields and back, checks it against loaded form data, and
 * prices its services. restore reads URL-encoded text through decode into a NativeDraft,
 * validation returns the first problem, and request builds the field pairs that form encodes
 * together with action, branch and operation id. The keys request writes are the ones restore
 * reads, so a draft survives the round trip. Two side helpers trim an operation journal and tell
 * which screen and action pairs are queued.
 */
package kz.torrovel.crm.data

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDateTime
import java.util.Locale

import kz.torrovel.crm.recognition.KazakhstanPlate

object NativeRules {
    /**
     * A blank name falls back to the plate only in no-phone mode: name "  ", noPhone true, plate "
     * 123abc01" gives "123ABC01"; with a phone it gives "".
     */
    fun customerName(d: NativeDraft) = d.name.trim().ifBlank { if (d.noPhone) d.plate.trim().uppercase() else "" }
    // A completely untouched draft starts in "no phone" mode.
    fun newRequestDefaults(d: NativeDraft): NativeDraft {
        // Each value here matches what restore yields for an empty form, so a field that restore
        // fills needs the same default check here.
        val unchanged = !d.noPhone && d.name.isBlank() && d.phone.isBlank() && d.plate.isBlank() && d.kind == "kz" && d.make == 0L && d.model == 0L && d.type == 0L && d.services.isEmpty() && d.notes.isBlank() && d.customerId == 0L && d.vehicleId == 0L && d.makeText.isBlank() && d.modelText.isBlank() && !d.scheduled && d.scheduledAt.isBlank() && d.reservedBay == 0L && !d.isCompany && d.companyId == 0L && d.companyPhotoPath.isBlank()
        return if (unchanged) d.copy(noPhone = true) else d
    }

    /**
     * Seven days in milliseconds, 604,800,000.
     */
    private const val JOURNAL_RETENTION_MS = 7L * 24 * 60 * 60 * 1000

    // Keeps all active entries plus the latest 250 other entries from the retention window, ordered by time.
    fun compactJournal(entries: List<NativeJournal>, activeIds: Set<String>, now: Long = System.currentTimeMillis()): List<NativeJournal> {
        // Lists of 250 or fewer entries are returned as they are, old entries included.
        if (entries.size <= 250) return entries
        val active = entries.filter { it.id in activeIds }
        // Only inactive entries expire; for example, 300 recent entries with 10 active give 10
        // plus the newest 250 others, 260 in all, so the result may pass 250.
        val refusals = entries
            .filter { it.id !in activeIds && it.time >= now - JOURNAL_RETENTION_MS }
            .sortedBy { it.time }
            .takeLast(250)
        // Active entries come first, so distinctBy keeps their copy of any repeated id.
        return (active + refusals).distinctBy { it.id }.sortedBy { it.time }
    }
/**
 * True only for the listed pairs; a null action matches none of them.
 */
fun queuedApiAction(screen: String, action: String?) = (screen == "analytics" && action in setOf("mark_wash_paid", "set_missing_payment_method")) || (screen == "finance" && action in setOf("payment", "discount", "complete", "cancel", "reverse", "enroll", "settings")) || (screen == "finance-companies" && action in setOf("record", "reverse")) || (screen == "vehicle-review" && action in setOf("confirm", "save_private", "add_catalog")) || (screen == "clients" && action == "update_contact") || (screen == "tire-request" && action == "create") || (screen == "tire-jobs" && action in setOf("start", "ready", "complete", "pay", "cancel", "assign_services")) || (screen == "tire-storage" && action in setOf("create_intake", "set_status")) || (screen == "detailing" && action in setOf("create_order", "change_status", "record_payment", "save_settings", "save_service_card", "save_material", "receive_stock"))

    /**
     * Empty parts are skipped and a part without "=" gets an empty value: "a=1&&b" gives (a, 1)
     * and (b, ""). Repeated keys stay in order.
     */
    fun decode(form: String) = form.split("&").filter { it.isNotEmpty() }.map { part ->
        val pieces = part.split("=", limit = 2)
        URLDecoder.decode(pieces[0], "UTF-8") to URLDecoder.decode(pieces.getOrElse(1, { "" }), "UTF-8")
    }

    fun restore(form: String): NativeDraft {
        val values = decode(form)
        // toMap keeps the last value of a repeated key, so service ids are read from the full list
        // to keep every repeat.
        val one = values.toMap()
        // Flag keys count by presence, whatever their value; isCompany is also set by a company_id
        // above 0, and numbers that do not parse become 0.
        return NativeDraft(one["customer_name"] ?: "", one["phone"] ?: "", one.containsKey("no_phone"), one["plate_number"] ?: "", one["plate_kind"] ?: "kz", one["make_id"]?.toLongOrNull() ?: 0, one["model_id"]?.toLongOrNull() ?: 0, one["vehicle_type_id"]?.toLongOrNull() ?: 0, values.filter { it.first == "service_ids[]" }.mapNotNull { it.second.toLongOrNull() }, one["notes"] ?: "", one["customer_id"]?.toLongOrNull() ?: 0, one["vehicle_id"]?.toLongOrNull() ?: 0, one["make_text"] ?: "", one["model_text"] ?: "", one.containsKey("scheduled_enabled"), one["scheduled_at"] ?: "", one["reserved_bay_id"]?.toLongOrNull() ?: 0, one.containsKey("is_company") || (one["company_id"]?.toLongOrNull() ?: 0) > 0, one["company_id"]?.toLongOrNull() ?: 0, one["company_photo_path"] ?: "")
    }

    // Exact price first, then a price of a vehicle type with the same name, then the service's own positive price.
    fun price(data: RequestFormResponse, service: AdminService, type: Long): Int? {
        data.prices.firstOrNull { it.serviceId == service.id && it.vehicleTypeId == type }?.let { return it.price }
        // An unknown type gives an empty name, which then matches only types whose names are
        // blank.
        val typeName = data.vehicleTypes.firstOrNull { it.id == type }?.name.orEmpty().trim()
        val equivalentIds = data.vehicleTypes.filter { it.name.trim().equals(typeName, true) }.map { it.id }.toSet()
        // Names match trimmed and ignoring case; with types 3 "Sedan" and 7 "sedan " and no exact
        // price for 3, the price of type 7 is used, and the highest matching id wins.
        data.prices.filter { it.serviceId == service.id && it.vehicleTypeId in equivalentIds }.maxByOrNull { it.vehicleTypeId }?.let { return it.price }
        // Null when the service has no positive price, which validation reports as changed
        // services.
        return service.price?.takeIf { it > 0 }
    }
    fun selected(data: RequestFormResponse, d: NativeDraft) = data.services.filter { it.id in d.services }
    /**
     * Services without a price add 0.
     */
    fun total(data: RequestFormResponse, d: NativeDraft) = selected(data, d).sumOf { price(data, it, d.type) ?: 0 }

    /**
     * Checks run in order and only the first failing message is returned; null means the draft can
     * be sent.
     */
    fun validation(data: RequestFormResponse, d: NativeDraft): String? {
        if (d.isCompany && data.companies.none { it.id == d.companyId }) return "Выберите компанию"
        if (d.isCompany && (d.companyPhotoPath.isBlank() || !File(d.companyPhotoPath).isFile)) return "Сфотографируйте автомобиль компании"
        if (!d.isCompany && customerName(d).isBlank()) return "Укажите имя клиента или госномер"
        // "+7 (701) 123-45-67" holds 11 digits and passes.
        if (!d.isCompany && !d.noPhone && d.phone.count { it.isDigit() } !in 10..15) return "Проверьте телефон клиента"
        if (d.kind == "kz" && !KazakhstanPlate.isValid(d.plate)) return "Введите госномер: 123 ABC 01 или A 777 ELM"
        if (d.kind == "foreign" && d.plate.trim().length < 2) return "Укажите госномер"
        // Make and model must be valid unless both an existing customer and vehicle id are set.
        if ((d.customerId <= 0 || d.vehicleId <= 0) && (data.makes.none { it.id == d.make } || data.models.none { it.id == d.model && it.makeId == d.make })) return "Выберите марку и модель"
        if (data.vehicleTypes.none { it.id == d.type }) return "Выберите тип кузова"
        if (d.services.isEmpty()) return "Выберите услуги"
        val chosen = selected(data, d)
        // Sizes differ when a chosen id is gone from the loaded services or repeated in the draft.
        if (chosen.size != d.services.size) return "Состав услуг изменился. Выберите услуги заново"
        if (chosen.any { price(data, it, d.type) == null }) return "Состав услуг изменился. Выберите услуги заново"
        if (chosen.count { it.category == "package" } > 1) return "Выберите один пакет мойки"
        // A space between date and time is turned into "T" so LocalDateTime.parse accepts it.
        if (d.scheduled && (data.bays.none { it.id == d.reservedBay } || runCatching { LocalDateTime.parse(d.scheduledAt.trim().replace(' ', 'T')) }.isFailure)) return "Укажите дату, время и бокс для записи"
        return null
    }

    /**
     * Keys and values are UTF-8 URL-encoded; spaces become "+", which decode turns back.
     */
    fun form(action: String, branch: Long, id: String, fields: List<Pair<String, String>>) = (listOf("action" to action, "offline_branch_id" to branch.toString(), "operation_id" to id) + fields)
        .joinToString("&") { "${URLEncoder.encode(it.first, "UTF-8")}=${URLEncoder.encode(it.second, "UTF-8")}" }

    fun request(data: RequestFormResponse, d: NativeDraft) = buildList {
        val company = data.companies.firstOrNull { it.id == d.companyId }
        // For a company the company name is sent and the phone is left blank, and no_phone is
        // forced.
        add("customer_name" to if (d.isCompany) company?.name.orEmpty() else customerName(d))
        add("phone" to if (d.isCompany) "" else d.phone)
        if (d.noPhone || d.isCompany) add("no_phone" to "1")
        if (d.isCompany) {
            add("is_company" to "1")
            add("company_id" to d.companyId.toString())
            add("company_photo_path" to d.companyPhotoPath)
        }
        if (d.customerId > 0) add("customer_id" to d.customerId.toString())
        if (d.vehicleId > 0) add("vehicle_id" to d.vehicleId.toString())
        if (d.makeText.isNotBlank()) add("make_text" to d.makeText)
        if (d.modelText.isNotBlank()) add("model_text" to d.modelText)
        add("plate_kind" to d.kind)
        add("plate_number" to d.plate.uppercase())
        add("make_id" to d.make.toString())
        add("model_id" to d.model.toString())
        add("vehicle_type_id" to d.type.toString())
        add("vehicle_type_manual" to "1")
        // The quoted total is computed from the loaded prices at build time.
        add("quoted_total" to total(data, d).toString())
        add("notes" to d.notes)
        // Each id is its own service_ids[] pair, as restore expects.
        d.services.forEach { add("service_ids[]" to it.toLong().toString()) }
        if (d.scheduled) {
            add("scheduled_enabled" to "1")
            add("scheduled_at" to d.scheduledAt)
            add("reserved_bay_id" to d.reservedBay.toString())
        }
    }
}
