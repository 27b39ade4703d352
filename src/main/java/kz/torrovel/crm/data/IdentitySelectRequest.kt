/*
 * Selects an organization id with an identity token, serialized under snake_case keys.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class IdentitySelectRequest(
    @SerializedName("identity_token") val identityToken: String,
    @SerializedName("organization_id") val organizationId: Long
)
