/*
 * Holds an initial item ID and an operation ID that defaults to a random UUID.
 */
package kz.torrovel.crm.ui

import java.util.UUID

data class PurchaseDraft(
    val initialItemId: String = "",
    val operationId: String = UUID.randomUUID().toString(),
)
