/*
 * Turns lookup input and server JSON into NativeDraft updates. ready decides when phone or plate
 * input is long enough to search, and key normalizes that input for comparison. text and id read
 * JSON fields, defaulting to empty and 0. recognized, customer and vehicle each return a copy of
 * the draft, and clear vehicle fields when the plate or linked customer changes so stale make,
 * model, type and services are not kept. Make, model and type are resolved against the form's
 * lists by id or by trimmed, case-insensitive name.
 */
package kz.torrovel.crm.data

import com.google.gson.JsonObject

internal object NativeLookup {
    /**
     * Phone input needs 10 digits whatever the kind. For plates, kind none is never ready, kz
     * needs 7 letters or digits and any other kind needs 2, so "123 ABC" (6) is not ready as kz.
     */
    fun ready(by: String, value: String, kind: String = "kz"): Boolean = when {
        by == "phone" -> value.count { it.isDigit() } >= 10
        kind == "none" -> false
        else -> value.count { it.isLetterOrDigit() } >= if (kind == "kz") 7 else 2
    }

    /**
     * Missing and JSON-null fields both give an empty string; id turns that, or any non-numeric
     * text, into 0.
     */
    fun text(json: JsonObject, key: String) = json[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    fun id(json: JsonObject, key: String) = text(json, key).toLongOrNull() ?: 0L

    // Phone keys are normalized to 11 digits with a leading 7; plate keys keep only upper-cased letters and digits.
    fun key(by: String, value: String, kind: String = "kz") = when (by) {
        "phone" -> value.filter { it.isDigit() }.let { if (it.length == 10) "7$it" else it }
            .let { if (it.length == 11 && it.startsWith("8")) "7${it.drop(1)}" else it }
            .let { "phone:$it" }
        else -> "plate:$kind:${value.uppercase().filter { it.isLetterOrDigit() }}"
    }

    /** Make, model and plate of a found vehicle, the blank ones left out. */
    fun vehicleLabel(vehicle: JsonObject): String =
        listOf(text(vehicle, "make_text"), text(vehicle, "model_text"), text(vehicle, "plate_number")).filter { it.isNotBlank() }.joinToString(" ")

    fun vehicles(response: JsonObject): List<JsonObject> =
        response.getAsJsonArray("vehicles")?.map { it.asJsonObject }.orEmpty()

    /**
     * A positive matched_vehicle_id picks that vehicle, or null if it is not in the list;
     * otherwise a vehicle is chosen only when exactly one came back.
     */
    fun automatic(response: JsonObject): JsonObject? {
        val vehicles = vehicles(response)
        val id = id(response, "matched_vehicle_id")
        return if (id > 0) vehicles.firstOrNull { id(it, "id") == id } else vehicles.singleOrNull()
    }

    /**
     * Customer fields and plate kind survive.
     */
    fun clearVehicle(draft: NativeDraft) = draft.copy(plate = "", make = 0, model = 0, type = 0, makeText = "", modelText = "", vehicleId = 0, services = emptyList())

    fun recognized(
        draft: NativeDraft,
        recognition: RecognitionDraft,
        form: RequestFormResponse,
    ): NativeDraft {
        var next = draft
        // The recognized plate is keyed as kz, so the same characters under another draft kind
        // still count as a new plate and also drop the customer link.
        if (recognition.plateNumber.isNotBlank() && key("plate", recognition.plateNumber) != key("plate", draft.plate, draft.kind)) {
            next = clearVehicle(draft).copy(customerId = 0)
        }
        val make = if (recognition.make.isNotBlank()) {
            form.makes.firstOrNull { it.name.trim().equals(recognition.make.trim(), ignoreCase = true) }?.id ?: 0
        } else next.make
        // Model is searched only within the chosen make; with no recognized model it survives only
        // if the make did not change.
        val model = if (recognition.model.isNotBlank()) {
            form.models.firstOrNull { it.makeId == make && it.name.trim().equals(recognition.model.trim(), ignoreCase = true) }?.id ?: 0
        } else if (make == next.make) next.model else 0
        // An unmatched recognized name gives 0; with no recognized type, the chosen model's type
        // is used, falling back to the current type.
        val type = if (recognition.vehicleType.isNotBlank()) {
            form.vehicleTypes.firstOrNull { it.name.trim().equals(recognition.vehicleType.trim(), ignoreCase = true) }?.id ?: 0
        } else form.models.firstOrNull { it.id == model }?.vehicleTypeId ?: next.type
        // Services are kept only while the type is unchanged. Any recognized phone or name unlinks
        // the customer, and vehicleId is always reset.
        return next.copy(
            plate = recognition.plateNumber.ifBlank { next.plate },
            kind = if (recognition.plateNumber.isNotBlank()) "kz" else next.kind,
            make = make,
            model = model,
            type = type,
            services = if (type == next.type) next.services else emptyList(),
            makeText = recognition.make.ifBlank { next.makeText },
            modelText = recognition.model.ifBlank { if (make == next.make) next.modelText else "" },
            name = recognition.customerName.ifBlank { next.name },
            phone = recognition.phone.ifBlank { next.phone },
            noPhone = if (recognition.phone.isNotBlank()) false else next.noPhone,
            notes = recognition.comment.ifBlank { next.notes },
            customerId = if (recognition.phone.isNotBlank() || recognition.customerName.isNotBlank()) 0 else next.customerId,
            vehicleId = 0,
        )
    }

    fun customer(draft: NativeDraft, response: JsonObject): NativeDraft {
        val customer = response.getAsJsonObject("customer")
        // Choosing a different customer clears the vehicle, and a blank phone sets noPhone.
        val changed = draft.customerId != id(customer, "id")
        val base = if (changed) clearVehicle(draft) else draft
        val phone = text(customer, "phone")
        return base.copy(name = text(customer, "full_name"), phone = phone, noPhone = phone.isBlank(), customerId = id(customer, "id"))
    }

    fun vehicle(draft: NativeDraft, vehicle: JsonObject, form: RequestFormResponse): NativeDraft {
        // Make is found by make_id first, then by make_text; model must belong to that make and is
        // found the same way.
        val make = form.makes.firstOrNull { it.id == id(vehicle, "make_id") }
            ?: form.makes.firstOrNull { it.name.trim().equals(text(vehicle, "make_text").trim(), ignoreCase = true) }
        val model = form.models.firstOrNull { it.makeId == make?.id && it.id == id(vehicle, "model_id") }
            ?: form.models.firstOrNull { it.makeId == make?.id && it.name.trim().equals(text(vehicle, "model_text").trim(), ignoreCase = true) }
        // Type is taken as sent, not checked against the form; services survive only when it
        // equals the draft's type.
        val type = id(vehicle, "vehicle_type_id")
        return draft.copy(
            plate = text(vehicle, "plate_number"),
            kind = text(vehicle, "plate_kind").ifBlank { "kz" },
            make = make?.id ?: 0,
            makeText = text(vehicle, "make_text"),
            model = model?.id ?: 0,
            modelText = text(vehicle, "model_text"),
            type = type,
            services = if (draft.type == type) draft.services else emptyList(),
            vehicleId = id(vehicle, "id"),
        )
    }
}
