/*
 * Holds one server reply with a branch's vehicle types, services, prices, bays, washers and
 * current queue.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and lists absent from
 * the JSON stay empty.
 */
data class AdminDataResponse(
    val ok: Boolean = false,
    val branch: ApiBranch? = null,
    @SerializedName("vehicle_types") val vehicleTypes: List<AdminOption> = emptyList(),
    val services: List<AdminService> = emptyList(),
    val prices: List<AdminPrice> = emptyList(),
    val bays: List<AdminOption> = emptyList(),
    val washers: List<AdminOption> = emptyList(),
    val queue: List<AdminQueueItem> = emptyList(),
    val error: String? = null
)
