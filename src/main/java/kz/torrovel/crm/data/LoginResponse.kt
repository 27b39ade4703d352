/*
 * Holds the reply that login, identityLogin and identitySelect all return. Every parameter has a
 * default, so Gson can build it and leave missing keys at these defaults.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val ok: Boolean = false,
    val tokens: TokenSet? = null,
    val user: ApiUser? = null,
    val organization: ApiOrganization? = null,
    val branches: List<ApiBranch> = emptyList(),
    @SerializedName("requires_organization") val requiresOrganization: Boolean = false,
    @SerializedName("identity_token") val identityToken: String? = null,
    val memberships: List<IdentityMembership> = emptyList(),
    val error: String? = null,
)
