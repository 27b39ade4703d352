/*
 * Gson maps the snake_case JSON keys onto this access and refresh token pair and its lifetime.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class TokenSet(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Int,
)
