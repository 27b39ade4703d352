/*
 * Holds only an operation ID, which is a random UUID unless one is passed.
 */
package kz.torrovel.crm.ui

import java.util.UUID

data class ProductionDraft(
    val operationId: String = UUID.randomUUID().toString(),
)
