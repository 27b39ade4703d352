/*
 * Holds the server's reply to an admin command, where ok reports success and the other fields stay
 * null unless sent.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class AdminActionResponse(
    val ok: Boolean,
    val message: String? = null,
    val error: String? = null,
    @SerializedName("queue_id") val queueId: Long? = null,
    @SerializedName("session_id") val sessionId: Long? = null,
    val amount: Int? = null,
    val minutes: Int? = null
)
