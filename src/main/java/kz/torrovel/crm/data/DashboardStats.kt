/*
 * Holds three integer counts; Gson reads the JSON keys in_bays and ready_today into camelCase
 * properties.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class DashboardStats(
    @SerializedName("in_bays") val inBays: Int,
    val waiting: Int,
    @SerializedName("ready_today") val readyToday: Int,
)
