/*
 * Declares the Room queries on offline_snapshots that the repository forwards to. The two Flow
 * queries are observed, and the rest run once as suspend calls.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineSnapshotDao {
    @Query("SELECT * FROM offline_snapshots ORDER BY savedAt DESC")
    fun getAllSnapshots(): Flow<List<OfflineSnapshot>>

    @Query("SELECT COUNT(*) FROM offline_snapshots")
    fun getSnapshotCount(): Flow<Int>

    /**
     * url has no unique constraint, so several rows can share one. LIMIT 1 with no ORDER BY
     * returns one of them, and which one is unspecified.
     */
    @Query("SELECT * FROM offline_snapshots WHERE url = :url LIMIT 1")
    suspend fun getSnapshotByUrl(url: String): OfflineSnapshot?

    @Query("SELECT * FROM offline_snapshots WHERE id = :id LIMIT 1")
    suspend fun getSnapshotById(id: Long): OfflineSnapshot?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSnapshot(snapshot: OfflineSnapshot): Long

    /**
     * Deleting an id that does not exist does nothing.
     */
    @Query("DELETE FROM offline_snapshots WHERE id = :id")
    suspend fun deleteSnapshotById(id: Long)

    @Query("DELETE FROM offline_snapshots")
    suspend fun deleteAllSnapshots()

    @Query("UPDATE offline_snapshots SET isPinned = NOT isPinned WHERE id = :id")
    suspend fun togglePin(id: Long)
}
