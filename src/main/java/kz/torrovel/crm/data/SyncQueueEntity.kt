package kz.torrovel.crm.data

/**
 * One queued local change to send; attempts starts at zero.
 */
data class SyncQueueEntity(
    val id: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: String,
    val createdAt: Long,
    val attempts: Int = 0,
)
