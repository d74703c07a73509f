package com.example.webview

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import com.example.data.local.AppDatabase
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Measures and clears what the app keeps for offline use: WebView's cache, the app's cache files and
 * the saved pages.
 */
object WebCacheHelper {

    suspend fun getCacheSizeFormatted(context: Context): String = withContext(Dispatchers.IO) {
        // Summed in SQL: this runs after every finished page, and the pages' HTML need not be read.
        val savedPagesBytes = AppDatabase.getDatabase(context)
            .query("SELECT SUM(fileSizeBytes) FROM offline_snapshots", null)
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        formatSize(directorySize(context.cacheDir) + savedPagesBytes)
    }

    fun clearWebCache(webView: WebView?, context: Context, clearCookies: Boolean) {
        webView?.clearCache(true)
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        if (clearCookies) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
    }

    /** 512 gives "512 B", 2048 gives "2.0 KB", 3 MiB gives "3.0 MB". */
    fun formatSize(bytes: Long): String = when {
        bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }

    private fun directorySize(dir: File): Long = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
}
