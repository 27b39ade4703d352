/*
 * Holds a service card's editable fields as raw strings, with compensation type defaulting to
 * fixed.
 */
package kz.torrovel.crm.ui

internal data class ServiceCardDraft(
    val id: String = "",
    val name: String = "",
    val price: String = "",
    val compensationType: String = "fixed",
    val compensationValue: String = "",
    val materialQuantities: Map<String, String> = emptyMap()
)
