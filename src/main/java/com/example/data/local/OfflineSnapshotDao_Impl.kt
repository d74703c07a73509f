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
public class OfflineSnapshotDao_Impl(
  private val __db: RoomDatabase,
) : OfflineSnapshotDao {
  private val __insertAdapterOfOfflineSnapshot: EntityInsertAdapter<OfflineSnapshot> = object :
      EntityInsertAdapter<OfflineSnapshot>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `offline_snapshots` (`id`,`url`,`title`,`savedAt`,`htmlContent`,`fileSizeBytes`,`previewSnippet`,`isPinned`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OfflineSnapshot) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.url)
      statement.bindText(3, entity.title)
      statement.bindLong(4, entity.savedAt)
      statement.bindText(5, entity.htmlContent)
      statement.bindLong(6, entity.fileSizeBytes)
      statement.bindText(7, entity.previewSnippet)
      statement.bindLong(8, if (entity.isPinned) 1L else 0L)
    }
  }

  public override fun getAllSnapshots(): Flow<List<OfflineSnapshot>> {
    val _sql: String = "SELECT * FROM offline_snapshots ORDER BY savedAt DESC"
    return createFlow(__db, false, arrayOf("offline_snapshots")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<OfflineSnapshot> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readSnapshot(_stmt))
        }
        _result
      }
    }
  }

  public override fun getSnapshotCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM offline_snapshots"
    return createCountFlow(__db, _sql, "offline_snapshots")
  }

  public override suspend fun getSnapshotByUrl(url: String): OfflineSnapshot? {
    val _sql: String = "SELECT * FROM offline_snapshots WHERE url = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, url)
        if (_stmt.step()) readSnapshot(_stmt) else null
      }
    }
  }

  public override suspend fun getSnapshotById(id: Long): OfflineSnapshot? {
    val _sql: String = "SELECT * FROM offline_snapshots WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, id)
        if (_stmt.step()) readSnapshot(_stmt) else null
      }
    }
  }

  public override suspend fun insertSnapshot(snapshot: OfflineSnapshot): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOfflineSnapshot.insertAndReturnId(_connection, snapshot)
  }

  public override suspend fun deleteSnapshotById(id: Long) {
    performUpdate(__db, "DELETE FROM offline_snapshots WHERE id = ?", id)
  }

  public override suspend fun deleteAllSnapshots() {
    performUpdate(__db, "DELETE FROM offline_snapshots", null)
  }

  public override suspend fun togglePin(id: Long) {
    performUpdate(__db, "UPDATE offline_snapshots SET isPinned = NOT isPinned WHERE id = ?", id)
  }

  private fun readSnapshot(_stmt: SQLiteStatement): OfflineSnapshot = OfflineSnapshot(
    id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
    url = _stmt.getText(getColumnIndexOrThrow(_stmt, "url")),
    title = _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
    savedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "savedAt")),
    htmlContent = _stmt.getText(getColumnIndexOrThrow(_stmt, "htmlContent")),
    fileSizeBytes = _stmt.getLong(getColumnIndexOrThrow(_stmt, "fileSizeBytes")),
    previewSnippet = _stmt.getText(getColumnIndexOrThrow(_stmt, "previewSnippet")),
    isPinned = _stmt.getLong(getColumnIndexOrThrow(_stmt, "isPinned")).toInt() != 0
  )

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/**
 * Runs one write statement with an optional id as its only argument. Shared by both DAO implementations.
 */
internal suspend fun performUpdate(db: RoomDatabase, sql: String, id: Long?) {
  performSuspending(db, false, true) { _connection ->
    _connection.prepare(sql).use { _stmt ->
      if (id != null) _stmt.bindLong(1, id)
      _stmt.step()
    }
  }
}

/**
 * A COUNT query as a flow that runs again whenever the table changes. Shared by both DAO implementations.
 */
internal fun createCountFlow(db: RoomDatabase, sql: String, table: String): Flow<Int> =
    createFlow(db, false, arrayOf(table)) { _connection ->
  _connection.prepare(sql).use { _stmt -> if (_stmt.step()) _stmt.getLong(0).toInt() else 0 }
}
