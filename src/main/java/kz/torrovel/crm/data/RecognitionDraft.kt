/*
 * Holds the fields a recognition result can prefill. The annotations map the snake_case JSON keys,
 * and every field defaults to empty text or zero confidence.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class RecognitionDraft(
    @SerializedName("plate_number") val plateNumber: String = "",
    val make: String = "",
    val model: String = "",
    @SerializedName("vehicle_type") val vehicleType: String = "",
    @SerializedName("customer_name") val customerName: String = "",
    val phone: String = "",
    val comment: String = "",
    val confidence: Double = 0.0,
    @SerializedName("make_confidence") val makeConfidence: Double = 0.0,
    @SerializedName("model_confidence") val modelConfidence: Double = 0.0,
)
