/*
 * Finance form draft state; each constructed draft gets a fresh random UUID operation id.
 */
package kz.torrovel.crm.ui

import java.util.UUID

data class FinanceDraft(
    val payroll: Boolean = false,
    val operationId: String = UUID.randomUUID().toString()
)
