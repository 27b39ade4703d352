/*
 * Queue entry parsed by Gson, with status, amount, customer, vehicle and service text.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class AdminQueueItem(
    val id: Long = 0,
    val status: String = "",
    val amount: Int = 0,
    @SerializedName("estimated_minutes") val minutes: Int = 30,
    val customer: String = "",
    val phone: String = "",
    val plate: String = "",
    @SerializedName("make_text") val make: String = "",
    @SerializedName("model_text") val model: String = "",
    val services: String = ""
)
