package kz.torrovel.crm.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FenixDatabase_Impl : FenixDatabase() {
  private val _fenixDao: Lazy<FenixDao> = lazy {
    FenixDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "949c9e827966713667eba7943a642271", "178e989569f3dcb61f63a11b07e99c45") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clients` (`id` TEXT NOT NULL, `phone` TEXT NOT NULL, `name` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wash_orders` (`id` TEXT NOT NULL, `plate` TEXT NOT NULL, `clientId` TEXT, `boxId` TEXT, `status` TEXT NOT NULL, `payload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `syncState` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_queue` (`id` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `operation` TEXT NOT NULL, `payload` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `server_config` (`key` TEXT NOT NULL, `version` INTEGER NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '949c9e827966713667eba7943a642271')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `clients`")
        connection.execSQL("DROP TABLE IF EXISTS `wash_orders`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `server_config`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsClients: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsClients.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClients: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClients: TableInfo = TableInfo("clients", _columnsClients, _foreignKeysClients, _indicesClients)
        val _existingClients: TableInfo = read(connection, "clients")
        if (!_infoClients.equals(_existingClients)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |clients(kz.torrovel.crm.data.ClientEntity).
              | Expected:
              |""".trimMargin() + _infoClients + """
              |
              | Found:
              |""".trimMargin() + _existingClients)
        }
        val _columnsWashOrders: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWashOrders.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWashOrders.put("plate", TableInfo.Column("plate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWashOrders.put("clientId", TableInfo.Column("clientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWashOrders.put("boxId", TableInfo.Column("boxId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWashOrders.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWashOrders.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWashOrders.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWashOrders.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWashOrders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWashOrders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWashOrders: TableInfo = TableInfo("wash_orders", _columnsWashOrders, _foreignKeysWashOrders,
            _indicesWashOrders)
        val _existingWashOrders: TableInfo = read(connection, "wash_orders")
        if (!_infoWashOrders.equals(_existingWashOrders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |wash_orders(kz.torrovel.crm.data.WashOrderEntity).
              | Expected:
              |""".trimMargin() + _infoWashOrders + """
              |
              | Found:
              |""".trimMargin() + _existingWashOrders)
        }
        val _columnsSyncQueue: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncQueue.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncQueue: TableInfo = TableInfo("sync_queue", _columnsSyncQueue, _foreignKeysSyncQueue,
            _indicesSyncQueue)
        val _existingSyncQueue: TableInfo = read(connection, "sync_queue")
        if (!_infoSyncQueue.equals(_existingSyncQueue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_queue(kz.torrovel.crm.data.SyncQueueEntity).
              | Expected:
              |""".trimMargin() + _infoSyncQueue + """
              |
              | Found:
              |""".trimMargin() + _existingSyncQueue)
        }
        val _columnsServerConfig: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsServerConfig.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServerConfig.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServerConfig.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServerConfig.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServerConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServerConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoServerConfig: TableInfo = TableInfo("server_config", _columnsServerConfig,
            _foreignKeysServerConfig, _indicesServerConfig)
        val _existingServerConfig: TableInfo = read(connection, "server_config")
        if (!_infoServerConfig.equals(_existingServerConfig)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |server_config(kz.torrovel.crm.data.ServerConfigEntity).
              | Expected:
              |""".trimMargin() + _infoServerConfig + """
              |
              | Found:
              |""".trimMargin() + _existingServerConfig)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "clients", "wash_orders",
        "sync_queue", "server_config")
  }

  public override fun clearAllTables() {
    super.performClear(false, "clients", "wash_orders", "sync_queue", "server_config")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FenixDao::class, FenixDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): FenixDao = _fenixDao.value
}
