/*
 * Declares the Room queries over the order, client, config and sync queue tables. Order reads
 * return at most the 200 most recently updated rows, as either a one-shot list or a Flow that
 * re-emits when the table changes. Upserts replace any row with the same primary key.
 */
package kz.torrovel.crm.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FenixDao {
    @Query("SELECT * FROM wash_orders ORDER BY updatedAt DESC LIMIT 200")
    fun observeOrders(): Flow<List<WashOrderEntity>>

    @Query("SELECT * FROM wash_orders ORDER BY updatedAt DESC LIMIT 200")
    suspend fun orders(): List<WashOrderEntity>

    /**
     * Returns null when no client has this phone.
     */
    @Query("SELECT * FROM clients WHERE phone = :phone LIMIT 1")
    suspend fun clientByPhone(phone: String): ClientEntity?

    @Query("SELECT * FROM server_config WHERE `key` = 'tariffs' LIMIT 1")
    suspend fun config(): ServerConfigEntity?

    @Query("SELECT * FROM sync_queue ORDER BY createdAt LIMIT :limit")
    suspend fun pending(limit: Int = 50): List<SyncQueueEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOrder(value: WashOrderEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertClient(value: ClientEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConfig(value: ServerConfigEntity)

    /**
     * Uses Room's default conflict strategy (abort), so a duplicate queue id fails instead of
     * replacing.
     */
    @Insert
    suspend fun enqueue(value: SyncQueueEntity)

    @Delete
    suspend fun deleteQueue(value: SyncQueueEntity)
}
