/*
 * Organization record read by Gson, with snake_case keys mapped to nullable brand, logo and accent
 * fields.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class ApiOrganization(
    val id: Long,
    val slug: String,
    val name: String,
    @SerializedName("brand_name") val brandName: String?,
    @SerializedName("logo_path") val logoPath: String?,
    @SerializedName("accent_color") val accentColor: String?
)
