/*
 * Room row in sync_queue holding one pending operation on an entity, with its payload, creation
 * time and an attempt count that starts at zero.
 */
package kz.torrovel.crm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_queue")
data class SyncQueueEntity(
    @PrimaryKey val id: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: String,
    val createdAt: Long,
    val attempts: Int = 0,
)
