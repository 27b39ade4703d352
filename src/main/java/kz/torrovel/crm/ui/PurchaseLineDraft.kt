/*
 * Keeps the inputs of one purchase line as unparsed strings.
 */
package kz.torrovel.crm.ui

import java.util.UUID

data class PurchaseLineDraft(
    val key: String = UUID.randomUUID().toString(),
    val itemId: String = "",
    val quantity: String = "",
    val unitCost: String = "",
    val batchNo: String = "",
    val expiresAt: String = "",
)
