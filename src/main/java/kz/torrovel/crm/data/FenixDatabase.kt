/*
 * Room database over four entity tables at schema version 1, kept as one shared instance in
 * fenix-native.db.
 */
package kz.torrovel.crm.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ClientEntity::class, WashOrderEntity::class, SyncQueueEntity::class, ServerConfigEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class FenixDatabase : RoomDatabase() {
    abstract fun dao(): FenixDao

    companion object {
        @Volatile private var instance: FenixDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the recheck
         * inside stops two threads building separate instances.
         */
        fun get(context: Context): FenixDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                FenixDatabase::class.java,
                "fenix-native.db",
            ).build().also { instance = it }
        }
    }
}
