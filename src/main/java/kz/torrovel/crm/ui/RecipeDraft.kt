/*
 * Pairs a recipe JSON object with an operation id, a fresh UUID unless given.
 */
package kz.torrovel.crm.ui

import com.google.gson.JsonObject
import java.util.UUID

data class RecipeDraft(
    val recipe: JsonObject,
    val operationId: String = UUID.randomUUID().toString()
)
