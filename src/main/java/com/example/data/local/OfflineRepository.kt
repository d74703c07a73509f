/*
 * Lets callers save and manage offline pages and received notifications without using Room
 * directly, by forwarding to the two DAOs. The list and count properties are DAO Flows that emit
 * again whenever their table changes. The suspend methods stamp the current time on new rows and
 * pass edits and deletes through.
 */
package com.example.data.local

import kotlinx.coroutines.flow.Flow

class OfflineRepository(
    private val snapshotDao: OfflineSnapshotDao,
    private val notificationDao: PushNotificationDao
) {
    val allSnapshots: Flow<List<OfflineSnapshot>> = snapshotDao.getAllSnapshots()
    val snapshotCount: Flow<Int> = snapshotDao.getSnapshotCount()

    val allNotifications: Flow<List<PushNotificationRecord>> = notificationDao.getAllNotifications()
    val unreadNotificationCount: Flow<Int> = notificationDao.getUnreadCount()

    /**
     * fileSizeBytes defaults to the UTF-8 byte length of htmlContent rather than its character
     * count, so "é" counts as 2. The method returns the new row id.
     */
    suspend fun saveSnapshot(
        url: String,
        title: String,
        htmlContent: String,
        fileSizeBytes: Long = htmlContent.toByteArray().size.toLong(),
        previewSnippet: String = ""
    ): Long {
        // A blank title falls back to the url. The id stays 0, so Room assigns one on insert.
        val snapshot = OfflineSnapshot(
            url = url,
            title = title.ifBlank { url },
            savedAt = System.currentTimeMillis(),
            htmlContent = htmlContent,
            fileSizeBytes = fileSizeBytes,
            previewSnippet = previewSnippet
        )
        return snapshotDao.insertSnapshot(snapshot)
    }

    suspend fun getSnapshotByUrl(url: String): OfflineSnapshot? {
        return snapshotDao.getSnapshotByUrl(url)
    }

    suspend fun getSnapshotById(id: Long): OfflineSnapshot? {
        return snapshotDao.getSnapshotById(id)
    }

    suspend fun deleteSnapshotById(id: Long) {
        snapshotDao.deleteSnapshotById(id)
    }

    suspend fun deleteAllSnapshots() {
        snapshotDao.deleteAllSnapshots()
    }

    /**
     * Flips isPinned in SQL, so no read is needed first, and an unknown id changes nothing.
     */
    suspend fun togglePin(id: Long) {
        snapshotDao.togglePin(id)
    }

    suspend fun recordNotification(
        title: String,
        message: String,
        targetUrl: String? = null
    ): Long {
        // New records always start unread, with receivedAt set to now.
        val record = PushNotificationRecord(
            title = title,
            message = message,
            targetUrl = targetUrl,
            receivedAt = System.currentTimeMillis(),
            isRead = false
        )
        return notificationDao.insertNotification(record)
    }

    suspend fun markNotificationAsRead(id: Long) {
        notificationDao.markAsRead(id)
    }

    suspend fun markAllNotificationsAsRead() {
        notificationDao.markAllAsRead()
    }

    suspend fun deleteNotification(id: Long) {
        notificationDao.deleteNotificationById(id)
    }

    suspend fun clearAllNotifications() {
        notificationDao.deleteAllNotifications()
    }
}
