/*
 * One entity change sent for sync, with entityType and entityId serialized by Gson as snake_case
 * names.
 */
package kz.torrovel.crm.data

import com.google.gson.annotations.SerializedName

data class SyncOperationRequest(
    val id: String,
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("entity_id") val entityId: String,
    val operation: String,
    val payload: String,
)
