/*
 * One stored notification. An id of 0 lets Room assign a new key, and receivedAt defaults to the
 * moment the record object is created.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "push_notifications")
data class PushNotificationRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val message: String,
    val targetUrl: String? = null,
    val receivedAt: Long = System.currentTimeMillis(),
    val isRead: Boolean = false
)
