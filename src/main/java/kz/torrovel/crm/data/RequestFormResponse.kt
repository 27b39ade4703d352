/*
 * Models the reply that describes a new-request form: a status flag, version, title, optional
 * branch, sections and the lookup lists the form offers, plus an optional error text.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, and fields missing
 * from the JSON keep these defaults.
 */
data class RequestFormResponse(
    val ok: Boolean = false,
    val version: Long = 0,
    val title: String = "Новая заявка",
    val branch: ApiBranch? = null,
    val sections: List<RequestSection> = emptyList(),
    @SerializedName("service_categories") val serviceCategories: Map<String, String> = emptyMap(),
    @SerializedName("vehicle_types") val vehicleTypes: List<AdminOption> = emptyList(),
    val makes: List<RequestMake> = emptyList(),
    val models: List<RequestModel> = emptyList(),
    val services: List<AdminService> = emptyList(),
    val prices: List<AdminPrice> = emptyList(),
    val bays: List<AdminOption> = emptyList(),
    val companies: List<ContractCompany> = emptyList(),
    val error: String? = null,
)
