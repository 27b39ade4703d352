/*
 * Describes a model tied to a make and a vehicle type by id; SerializedName maps the snake_case
 * JSON keys.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class RequestModel(
    val id: Long = 0,
    @SerializedName("make_id") val makeId: Long = 0,
    val name: String = "",
    @SerializedName("vehicle_type_id") val vehicleTypeId: Long = 0,
)
