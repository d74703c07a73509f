package com.example.`data`.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Written by hand in the form Room's processor gives, which does not run in this build.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PushNotificationDao_Impl(
  private val __db: RoomDatabase,
) : PushNotificationDao {
  private val __insertAdapterOfPushNotificationRecord: EntityInsertAdapter<PushNotificationRecord> =
      object : EntityInsertAdapter<PushNotificationRecord>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `push_notifications` (`id`,`title`,`message`,`targetUrl`,`receivedAt`,`isRead`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PushNotificationRecord) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.message)
      val _tmpTargetUrl: String? = entity.targetUrl
      if (_tmpTargetUrl == null) statement.bindNull(4) else statement.bindText(4, _tmpTargetUrl)
      statement.bindLong(5, entity.receivedAt)
      statement.bindLong(6, if (entity.isRead) 1L else 0L)
    }
  }

  public override fun getAllNotifications(): Flow<List<PushNotificationRecord>> {
    val _sql: String = "SELECT * FROM push_notifications ORDER BY receivedAt DESC"
    return createFlow(__db, false, arrayOf("push_notifications")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfTargetUrl: Int = getColumnIndexOrThrow(_stmt, "targetUrl")
        val _result: MutableList<PushNotificationRecord> = mutableListOf()
        while (_stmt.step()) {
          _result.add(PushNotificationRecord(
            id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
            title = _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
            message = _stmt.getText(getColumnIndexOrThrow(_stmt, "message")),
            targetUrl = if (_stmt.isNull(_columnIndexOfTargetUrl)) null else
                _stmt.getText(_columnIndexOfTargetUrl),
            receivedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "receivedAt")),
            isRead = _stmt.getLong(getColumnIndexOrThrow(_stmt, "isRead")).toInt() != 0
          ))
        }
        _result
      }
    }
  }

  public override fun getUnreadCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM push_notifications WHERE isRead = 0"
    return createCountFlow(__db, _sql, "push_notifications")
  }

  public override suspend fun insertNotification(record: PushNotificationRecord): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPushNotificationRecord.insertAndReturnId(_connection, record)
  }

  public override suspend fun markAsRead(id: Long) {
    performUpdate(__db, "UPDATE push_notifications SET isRead = 1 WHERE id = ?", id)
  }

  public override suspend fun markAllAsRead() {
    performUpdate(__db, "UPDATE push_notifications SET isRead = 1 WHERE isRead = 0", null)
  }

  public override suspend fun deleteNotificationById(id: Long) {
    performUpdate(__db, "DELETE FROM push_notifications WHERE id = ?", id)
  }

  public override suspend fun deleteAllNotifications() {
    performUpdate(__db, "DELETE FROM push_notifications", null)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
