package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _offlineSnapshotDao: Lazy<OfflineSnapshotDao> = lazy {
    OfflineSnapshotDao_Impl(this)
  }

  private val _pushNotificationDao: Lazy<PushNotificationDao> = lazy {
    PushNotificationDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "9d494cb86be5c2cbaa7b6f218048243c", "5e86e4e166be039985b181e311d8a699") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_snapshots` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `htmlContent` TEXT NOT NULL, `fileSizeBytes` INTEGER NOT NULL, `previewSnippet` TEXT NOT NULL, `isPinned` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `push_notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `targetUrl` TEXT, `receivedAt` INTEGER NOT NULL, `isRead` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9d494cb86be5c2cbaa7b6f218048243c')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `offline_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `push_notifications`")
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

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsOfflineSnapshots: MutableMap<String, TableInfo.Column> = mutableMapOf(
            "id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "url" to TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "title" to TableInfo.Column("title", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "savedAt" to TableInfo.Column("savedAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "htmlContent" to TableInfo.Column("htmlContent", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "fileSizeBytes" to TableInfo.Column("fileSizeBytes", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "previewSnippet" to TableInfo.Column("previewSnippet", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "isPinned" to TableInfo.Column("isPinned", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY)
        )
        val _foreignKeysOfflineSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineSnapshots: TableInfo = TableInfo("offline_snapshots",
            _columnsOfflineSnapshots, _foreignKeysOfflineSnapshots, _indicesOfflineSnapshots)
        val _existingOfflineSnapshots: TableInfo = read(connection, "offline_snapshots")
        if (!_infoOfflineSnapshots.equals(_existingOfflineSnapshots)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |offline_snapshots(com.example.data.local.OfflineSnapshot).
              | Expected:
              |""".trimMargin() + _infoOfflineSnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineSnapshots)
        }
        val _columnsPushNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf(
            "id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "title" to TableInfo.Column("title", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "message" to TableInfo.Column("message", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "targetUrl" to TableInfo.Column("targetUrl", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "receivedAt" to TableInfo.Column("receivedAt", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY),
            "isRead" to TableInfo.Column("isRead", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY)
        )
        val _foreignKeysPushNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPushNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPushNotifications: TableInfo = TableInfo("push_notifications",
            _columnsPushNotifications, _foreignKeysPushNotifications, _indicesPushNotifications)
        val _existingPushNotifications: TableInfo = read(connection, "push_notifications")
        if (!_infoPushNotifications.equals(_existingPushNotifications)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |push_notifications(com.example.data.local.PushNotificationRecord).
              | Expected:
              |""".trimMargin() + _infoPushNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingPushNotifications)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_snapshots",
        "push_notifications")
  }

  public override fun clearAllTables() {
    super.performClear(false, "offline_snapshots", "push_notifications")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OfflineSnapshotDao::class, OfflineSnapshotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PushNotificationDao::class,
        PushNotificationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs:
      Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun offlineSnapshotDao(): OfflineSnapshotDao = _offlineSnapshotDao.value

  public override fun pushNotificationDao(): PushNotificationDao = _pushNotificationDao.value
}
