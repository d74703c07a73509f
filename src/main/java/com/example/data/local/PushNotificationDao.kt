/*
 * Declares the Room queries on the push_notifications table. The newest-first list and the unread
 * count come back as flows that emit again when the table changes, and the suspend methods insert,
 * mark as read and delete.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PushNotificationDao {
    /**
     * Newest first.
     */
    @Query("SELECT * FROM push_notifications ORDER BY receivedAt DESC")
    fun getAllNotifications(): Flow<List<PushNotificationRecord>>

    /**
     * Counts rows whose isRead is stored as 0, which is how Room stores false.
     */
    @Query("SELECT COUNT(*) FROM push_notifications WHERE isRead = 0")
    fun getUnreadCount(): Flow<Int>

    @Insert
    suspend fun insertNotification(record: PushNotificationRecord): Long

    @Query("UPDATE push_notifications SET isRead = 1 WHERE id = :id")
    suspend fun markAsRead(id: Long)

    /**
     * The isRead = 0 filter leaves rows that are already read untouched.
     */
    @Query("UPDATE push_notifications SET isRead = 1 WHERE isRead = 0")
    suspend fun markAllAsRead()

    @Query("DELETE FROM push_notifications WHERE id = :id")
    suspend fun deleteNotificationById(id: Long)

    @Query("DELETE FROM push_notifications")
    suspend fun deleteAllNotifications()
}
