/*
 * Holds receipt form input as raw strings, all empty by default.
 */
package kz.torrovel.crm.ui

internal data class ReceiptDraft(
    val itemId: String = "",
    val quantity: String = "",
    val unitCost: String = "",
    val reference: String = "",
    val note: String = ""
)
