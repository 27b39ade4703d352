/*
 * Holds a user's id, name and role, and Gson fills roleLabel from the JSON key role_label.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class ServerUser(
    val id: Long = 0L,
    val name: String = "",
    val role: String = "",
    @SerializedName("role_label") val roleLabel: String = ""
)
