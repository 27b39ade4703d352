/*
 * Pairs a purchase JSON object with a random UUID operation ID by default.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import java.util.UUID

data class PurchasePaymentDraft(
    val purchase: JsonObject,
    val operationId: String = UUID.randomUUID().toString(),
)
