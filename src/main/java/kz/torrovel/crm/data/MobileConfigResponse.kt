/*
 * Holds the per-branch reply of MobileApi.config. modules is the only nullable list, so an absent
 * key stays distinct from an empty one. screens maps each screen key to its own string map.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class MobileConfigResponse(
    val ok: Boolean = false,
    val organization: ApiOrganization? = null,
    val features: Map<String, Boolean> = emptyMap(),
    val version: Long = 0,
    val user: ServerUser? = null,
    val branches: List<ApiBranch> = emptyList(),
    val branch: ApiBranch? = null,
    val capabilities: List<String> = emptyList(),
    val modules: List<String>? = null,
    val navigation: List<ServerNav> = emptyList(),
    @SerializedName("home_actions") val homeActions: List<ServerHomeAction> = emptyList(),
    val screens: Map<String, Map<String, String>> = emptyMap(),
    val error: String? = null,
)
