/*
 * Gson-parsed price for one service on one vehicle type, using snake_case keys.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class AdminPrice(
    @SerializedName("service_id") val serviceId: Long = 0,
    @SerializedName("vehicle_type_id") val vehicleTypeId: Long = 0,
    val price: Int = 0
)
