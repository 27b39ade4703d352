package kz.torrovel.crm.data

/**
 * Defaults give key "active", version 0 and an empty JSON object.
 */
data class ServerConfigEntity(
    val key: String = "active",
    val version: Long = 0,
    val json: String = "{}",
    val updatedAt: Long = 0
)
