/*
 * Pairs an employee JSON object with a random UUID operation ID by default.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import java.util.UUID

data class PayrollAccrualDraft(
    val employee: JsonObject,
    val operationId: String = UUID.randomUUID().toString(),
)
