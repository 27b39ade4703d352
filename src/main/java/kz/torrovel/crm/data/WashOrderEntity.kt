/*
 * Stores wash orders as rows of the Room table wash_orders, keyed by id, with sync state starting
 * at PENDING.
 */
package kz.torrovel.crm.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "wash_orders")
data class WashOrderEntity(
    @PrimaryKey val id: String,
    val plate: String,
    val clientId: String? = null,
    val boxId: String? = null,
    val status: String = "NEW",
    val payload: String = "{}",
    val updatedAt: Long = 0L,
    val syncState: String = "PENDING"
)
