/*
 * Pairs an accrual JSON object with a random UUID operation ID by default.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import java.util.UUID

data class PayrollPaymentDraft(
    val accrual: JsonObject,
    val operationId: String = UUID.randomUUID().toString(),
)
