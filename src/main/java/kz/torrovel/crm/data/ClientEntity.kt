/*
 * Room entity for the clients table keyed by id; name and updatedAt default to empty and 0.
 */
package kz.torrovel.crm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "clients")
data class ClientEntity(
    @PrimaryKey val id: String,
    val phone: String,
    val name: String = "",
    val updatedAt: Long = 0,
)
