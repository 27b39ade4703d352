/*
 * Stores a server configuration as one Room row of JSON text, version and update time, with the
 * key defaulting to "active".
 */
package kz.torrovel.crm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "server_config")
data class ServerConfigEntity(
    @PrimaryKey val key: String = "active",
    val version: Long = 0,
    val json: String = "{}",
    val updatedAt: Long = 0
)
