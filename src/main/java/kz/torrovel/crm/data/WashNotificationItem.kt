/*
 * Notification parsed by Gson; absent fields stay zero or empty strings.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class WashNotificationItem(
    val id: Long = 0,
    val title: String = "",
    val message: String = "",
    @SerializedName("seconds_remaining") val secondsRemaining: Int = 0,
)
