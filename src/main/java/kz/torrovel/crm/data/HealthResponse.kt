/*
 * Holds a service health result; database_ms maps to databaseMs, defaulting to zero.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class HealthResponse(
    val ok: Boolean = false,
    val service: String = "",
    val database: String = "",
    @SerializedName("database_ms") val databaseMs: Double = 0.0
)
