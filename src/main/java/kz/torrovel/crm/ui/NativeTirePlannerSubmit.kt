/*
 * Builds a save request from the booking and tire drafts and sends it through
 * nativeTirePlannerContentSave. On success it clears the draft and leaves creation mode. Date,
 * time and duration come from bookingDraft; customer, vehicle and plate fields come from
 * tireDraft.
 */
package kz.torrovel.crm.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.sync.Mutex
import kz.torrovel.crm.data.MobileApi
import kz.torrovel.crm.data.NativeCache
import kz.torrovel.crm.data.NativeTireRules

suspend fun nativeTirePlannerSubmit(
    branch: Long,
    tireDraft: TireDraft,
    plateFormat: String,
    bookingDraft: MutableState<TireBookingDraft>,
    gate: Mutex,
    busy: MutableState<Boolean>,
    cache: NativeCache,
    api: MobileApi,
    bearer: String,
    message: MutableState<String>,
    onlineOnly: Boolean,
    date: MutableState<String>,
    filter: MutableLongState,
    data: MutableState<JsonObject?>,
    form: MutableState<JsonObject?>,
    creating: MutableState<Boolean>,
) {
    // The phone is sent as digits only, and its country falls back to "KZ" when phoneCountry
    // returns null. The plate number is empty for format "none" and otherwise normalized for that
    // format.
    val payload: Map<String, String> = mapOf(
        "action" to "save",
        "date" to bookingDraft.value.date,
        "time" to bookingDraft.value.time,
        "duration" to bookingDraft.value.duration,
        "lane" to tireDraft.lane,
        "customer_name" to tireDraft.client.name,
        "phone" to NativeTireRules.phoneDigits(tireDraft.client.phone),
        "phone_country" to (NativeTireRules.phoneCountry(tireDraft.client.phone) ?: "KZ"),
        "make_id" to tireDraft.client.make.toString(),
        "model_id" to tireDraft.client.model.toString(),
        "vehicle_type_id" to tireDraft.client.type.toString(),
        "plate_format" to plateFormat,
        "plate_number" to (if (plateFormat == "none") "" else NativeTireRules.normalizePlate(tireDraft.client.plate, plateFormat)),
        "plate_country" to tireDraft.plateCountry,
    ).let { base ->
        val custom = if (tireDraft.nonstandard) mapOf("plate_nonstandard" to "1") else emptyMap()
        // Adding an empty map leaves base unchanged, so plate_nonstandard is present only when
        // set.
        base + custom
    }.let { base ->
        val custom = if (tireDraft.customVehicle) mapOf("custom_vehicle" to "1", "custom_make" to tireDraft.client.makeText, "custom_model" to tireDraft.client.modelText) else emptyMap()
        // Custom make and model text go out only with custom_vehicle. Notes are always added last.
        base + custom
    }.let { base -> base + ("notes" to tireDraft.client.notes) }
    val ok = nativeTirePlannerContentSave(gate, busy, cache, bookingDraft, api, bearer, message, branch, onlineOnly, date, filter, data, form, branch, payload)
    // Only on success is the draft reset and creating cleared. The poll skips refreshes while
    // creating is true. On failure the user's input stays.
    if (ok) {
        bookingDraft.value = TireBookingDraft()
        creating.value = false
    }
}
