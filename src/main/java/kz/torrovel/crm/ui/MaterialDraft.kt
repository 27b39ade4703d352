/*
 * Material form fields kept as raw strings, with minimum starting as the text 0.
 */
package kz.torrovel.crm.ui

internal data class MaterialDraft(
    val id: String = "",
    val name: String = "",
    val sku: String = "",
    val unitId: String = "",
    val minimum: String = "0"
)
