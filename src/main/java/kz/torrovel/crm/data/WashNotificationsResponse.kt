/*
 * Models a JSON reply holding wash notification settings, their items and an optional error text.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

/**
 * All fields have defaults, so keys missing from the JSON keep these values.
 */
data class WashNotificationsResponse(val ok: Boolean = false, val enabled: Boolean = false, val allowed: Boolean = false,
    @SerializedName("repeat_minutes") val repeatMinutes: Int = 5, val sound: Boolean = true,
    val vibration: Boolean = true, @SerializedName("until_ready") val untilReady: Boolean = true,
    val items: List<WashNotificationItem> = emptyList(), val error: String? = null)
