package kz.torrovel.crm.data

/**
 * A new entity starts unsynced, with an empty JSON object payload.
 */
data class WashOrderEntity(
    val id: String,
    val plate: String,
    val clientId: String? = null,
    val boxId: String? = null,
    val status: String = "NEW",
    val payload: String = "{}",
    val updatedAt: Long = 0L,
    val syncState: String = "PENDING"
)
