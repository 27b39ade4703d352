package kz.torrovel.crm.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Hand-written in the shape room-compiler 2.8 generates (no kapt/ksp in this build). */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FenixDao_Impl(
  __db: RoomDatabase,
) : FenixDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWashOrderEntity: EntityInsertAdapter<WashOrderEntity>

  private val __insertAdapterOfClientEntity: EntityInsertAdapter<ClientEntity>

  private val __insertAdapterOfServerConfigEntity: EntityInsertAdapter<ServerConfigEntity>

  private val __insertAdapterOfSyncQueueEntity: EntityInsertAdapter<SyncQueueEntity>

  private val __deleteAdapterOfSyncQueueEntity: EntityDeleteOrUpdateAdapter<SyncQueueEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWashOrderEntity = object : EntityInsertAdapter<WashOrderEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `wash_orders` (`id`,`plate`,`clientId`,`boxId`,`status`,`payload`,`updatedAt`,`syncState`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WashOrderEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.plate)
        val _tmpClientId: String? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpClientId)
        }
        val _tmpBoxId: String? = entity.boxId
        if (_tmpBoxId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpBoxId)
        }
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.payload)
        statement.bindLong(7, entity.updatedAt)
        statement.bindText(8, entity.syncState)
      }
    }
    this.__insertAdapterOfClientEntity = object : EntityInsertAdapter<ClientEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `clients` (`id`,`phone`,`name`,`updatedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.phone)
        statement.bindText(3, entity.name)
        statement.bindLong(4, entity.updatedAt)
      }
    }
    this.__insertAdapterOfServerConfigEntity = object : EntityInsertAdapter<ServerConfigEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `server_config` (`key`,`version`,`json`,`updatedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServerConfigEntity) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.version)
        statement.bindText(3, entity.json)
        statement.bindLong(4, entity.updatedAt)
      }
    }
    this.__insertAdapterOfSyncQueueEntity = object : EntityInsertAdapter<SyncQueueEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sync_queue` (`id`,`entityType`,`entityId`,`operation`,`payload`,`createdAt`,`attempts`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncQueueEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityId)
        statement.bindText(4, entity.operation)
        statement.bindText(5, entity.payload)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.attempts.toLong())
      }
    }
    this.__deleteAdapterOfSyncQueueEntity = object : EntityDeleteOrUpdateAdapter<SyncQueueEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `sync_queue` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncQueueEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override suspend fun upsertOrder(value: WashOrderEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfWashOrderEntity.insert(_connection, value)
  }

  public override suspend fun upsertClient(value: ClientEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfClientEntity.insert(_connection, value)
  }

  public override suspend fun upsertConfig(value: ServerConfigEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfServerConfigEntity.insert(_connection, value)
  }

  public override suspend fun enqueue(value: SyncQueueEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSyncQueueEntity.insert(_connection, value)
  }

  public override suspend fun deleteQueue(value: SyncQueueEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfSyncQueueEntity.handle(_connection, value)
  }

  public override fun observeOrders(): Flow<List<WashOrderEntity>> {
    val _sql: String = "SELECT * FROM wash_orders ORDER BY updatedAt DESC LIMIT 200"
    return createFlow(__db, false, arrayOf("wash_orders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readWashOrders(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun orders(): List<WashOrderEntity> {
    val _sql: String = "SELECT * FROM wash_orders ORDER BY updatedAt DESC LIMIT 200"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readWashOrders(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clientByPhone(phone: String): ClientEntity? {
    val _sql: String = "SELECT * FROM clients WHERE phone = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ClientEntity?
        if (_stmt.step()) {
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpPhone: String = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String = _stmt.getText(_columnIndexOfName)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ClientEntity(_tmpId, _tmpPhone, _tmpName, _tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun config(): ServerConfigEntity? {
    val _sql: String = "SELECT * FROM server_config WHERE `key` = 'tariffs' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ServerConfigEntity?
        if (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfKey)
          val _tmpVersion: Long = _stmt.getLong(_columnIndexOfVersion)
          val _tmpJson: String = _stmt.getText(_columnIndexOfJson)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ServerConfigEntity(_tmpKey, _tmpVersion, _tmpJson, _tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pending(limit: Int): List<SyncQueueEntity> {
    val _sql: String = "SELECT * FROM sync_queue ORDER BY createdAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<SyncQueueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncQueueEntity
          val _tmpId: String = _stmt.getText(_columnIndexOfId)
          val _tmpEntityType: String = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String = _stmt.getText(_columnIndexOfEntityId)
          val _tmpOperation: String = _stmt.getText(_columnIndexOfOperation)
          val _tmpPayload: String = _stmt.getText(_columnIndexOfPayload)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAttempts: Int = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item = SyncQueueEntity(_tmpId, _tmpEntityType, _tmpEntityId, _tmpOperation, _tmpPayload,
              _tmpCreatedAt, _tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readWashOrders(_stmt: SQLiteStatement): List<WashOrderEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
    val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
    val _columnIndexOfBoxId: Int = getColumnIndexOrThrow(_stmt, "boxId")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
    val _result: MutableList<WashOrderEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: WashOrderEntity
      val _tmpId: String = _stmt.getText(_columnIndexOfId)
      val _tmpPlate: String = _stmt.getText(_columnIndexOfPlate)
      val _tmpClientId: String?
      if (_stmt.isNull(_columnIndexOfClientId)) {
        _tmpClientId = null
      } else {
        _tmpClientId = _stmt.getText(_columnIndexOfClientId)
      }
      val _tmpBoxId: String?
      if (_stmt.isNull(_columnIndexOfBoxId)) {
        _tmpBoxId = null
      } else {
        _tmpBoxId = _stmt.getText(_columnIndexOfBoxId)
      }
      val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
      val _tmpPayload: String = _stmt.getText(_columnIndexOfPayload)
      val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
      val _tmpSyncState: String = _stmt.getText(_columnIndexOfSyncState)
      _item = WashOrderEntity(_tmpId, _tmpPlate, _tmpClientId, _tmpBoxId, _tmpStatus, _tmpPayload,
          _tmpUpdatedAt, _tmpSyncState)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
