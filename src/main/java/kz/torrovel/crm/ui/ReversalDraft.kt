/*
 * Names a reversal target; operationId defaults to a fresh random UUID.
 */
package kz.torrovel.crm.ui

import java.util.UUID

data class ReversalDraft(
    val kind: String,
    val id: String,
    val title: String,
    val operationId: String = UUID.randomUUID().toString()
)
