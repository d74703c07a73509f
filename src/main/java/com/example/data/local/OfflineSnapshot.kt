/*
 * Describes one row of offline_snapshots: a saved page's HTML with its url, title, save time,
 * size, preview text and pin flag.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_snapshots")
data class OfflineSnapshot(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val savedAt: Long = System.currentTimeMillis(),
    val htmlContent: String,
    val fileSizeBytes: Long = 0L,
    val previewSnippet: String = "",
    val isPinned: Boolean = false
)
