/*
 * Holds one shared Room database for offline snapshots and push notification records, built lazily
 * by getDatabase on its first call.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [OfflineSnapshot::class, PushNotificationRecord::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun offlineSnapshotDao(): OfflineSnapshotDao
    abstract fun pushNotificationDao(): PushNotificationDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The volatile fast path skips locking once the database is built, and the recheck
            // inside the lock stops racing threads from building two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // With destructive fallback, a version change that has no migration recreates the
                // tables, and the saved rows are lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "hiozx_app_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
