/*
 * Carries one admin command to the server, with Gson mapping snake_case JSON keys such as
 * customer_name and service_ids onto these properties.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

/**
 * Only action is required and every other field defaults to null, so one request type can carry
 * whichever customer, vehicle, queue, bay, washer, session or payment values a given action needs.
 */
data class AdminActionRequest(
    val action: String,
    @SerializedName("customer_name") val customerName: String? = null,
    val phone: String? = null,
    val plate: String? = null,
    val make: String? = null,
    val model: String? = null,
    @SerializedName("vehicle_type_id") val vehicleTypeId: Long? = null,
    @SerializedName("service_ids") val serviceIds: List<Long>? = null,
    val notes: String? = null,
    @SerializedName("queue_id") val queueId: Long? = null,
    @SerializedName("bay_id") val bayId: Long? = null,
    @SerializedName("washer_id") val washerId: Long? = null,
    val minutes: Int? = null,
    @SerializedName("session_id") val sessionId: Long? = null,
    val amount: Int? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null
)
