/*
 * Pairs a Gson inventory item with a random UUID generated per draft.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import java.util.UUID

data class InventoryDraft(
    val item: JsonObject,
    val operationId: String = UUID.randomUUID().toString()
)
