/*
 * Service catalogue entry with category, base price and duration, defaulting to 30 minutes.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class AdminService(
    val id: Long = 0,
    val name: String = "",
    val category: String = "",
    val price: Int = 0,
    @SerializedName("duration_minutes") val durationMinutes: Int = 30
)
