/*
 * Describes one workspace entry as a flat, read-only record that Gson can fill straight from JSON,
 * with annotated properties taking snake_case keys and the rest matched by their own names. The
 * single type carries every field any entry might send, so a payload sets only the keys it has.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor, so Gson
 * starts from these defaults and absent keys stay at zero, empty or false. Only the nullable
 * fields separate a missing value from a real one; the local-prefixed fields have no annotation
 * and serialize under their own names.
 */
data class WorkspaceItem(
    val id: Long = 0,
    val name: String = "",
    val status: String = "",
    val plate: String = "",
    val vehicle: String = "",
    val customer: String = "",
    val phone: String = "",
    val services: String = "",
    val washer: String = "",
    val amount: Int = 0,
    @SerializedName("customer_id") val customerId: Long = 0,
    val visits: Int = 0,
    val vehicles: Int = 0,
    val spent: Int = 0,
    val debt: Int = 0,
    @SerializedName("accrual_count") val accrualCount: Int = 0,
    val count: Int = 0,
    @SerializedName("session_id") val sessionId: Long? = null,
    @SerializedName("queue_id") val queueId: Long? = null,
    @SerializedName("payment_status") val paymentStatus: String = "",
    @SerializedName("payment_method") val paymentMethod: String = "",
    @SerializedName("company_id") val companyId: Long = 0,
    @SerializedName("finance_managed") val financeManaged: Boolean = false,
    @SerializedName("payment_remaining_minor") val paymentRemainingMinor: Long = 0,
    @SerializedName("online_booking") val onlineBooking: Boolean = false,
    @SerializedName("vehicle_review_id") val vehicleReviewId: Long = 0,
    @SerializedName("vehicle_review_status") val vehicleReviewStatus: String = "",
    @SerializedName("vehicle_review_required") val vehicleReviewRequired: Boolean = false,
    @SerializedName("submitted_make") val submittedMake: String = "",
    @SerializedName("submitted_model") val submittedModel: String = "",
    @SerializedName("submitted_vehicle_type_id") val submittedVehicleTypeId: Long = 0,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("estimated_end_at") val estimatedEndAt: String? = null,
    @SerializedName("estimated_minutes") val estimatedMinutes: Int = 0,
    @SerializedName("completed_at") val completedAt: String? = null,
    val localQueueRef: String? = null,
    val localSessionRef: String? = null,
    val localStartedAt: Long = 0,
    val localDirty: Boolean = false
)
