/*
 * Holds the main screen's state and forwards user actions to the WebView, a local offline
 * repository, push notifications and web cache helpers. UI state lives in one MutableStateFlow.
 * Each action replaces it with a copy that changes only the fields that action owns, so callers
 * read one consistent snapshot. Database lists and the unread count come from repository flows
 * turned into StateFlows. Slow work runs on Dispatchers.IO and switches back to Main to show the
 * snackbar.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.OfflineRepository
import com.example.data.local.OfflineSnapshot
import com.example.network.NetworkMonitor
import com.example.notification.PushNotificationManager
import com.example.webview.WebCacheHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.json.JSONTokener

/**
 * Getting the Application from AndroidViewModel gives preferences, the database and the helpers a
 * context that outlives any single Activity.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is the fallback page: it is loaded when leaving an offline snapshot, and notifications
     * with a null or blank URL use it.
     */
    val targetBaseUrl = "https://webapp.example/"

    
    /**
     * The only key this class reads or writes here is has_seen_startup_notice.
     */
    private val appPrefs: SharedPreferences = application.getSharedPreferences("hiozx_app_prefs", Context.MODE_PRIVATE)
    private val database = AppDatabase.getDatabase(application)
    val repository = OfflineRepository(database.offlineSnapshotDao(), database.pushNotificationDao())
    val pushManager = PushNotificationManager(application)
    
    private val networkMonitor = NetworkMonitor(application)

    /**
     * The starting values are read synchronously while the view model is being built, so the first
     * collector already sees the real permission, sound, vibration, token and notice flags.
     */
    private val _uiState = MutableStateFlow(
        MainUiState(
            isNotificationPermissionGranted = pushManager.areNotificationsEnabled(),
            isSoundEnabled = pushManager.isSoundEnabled(),
            isVibrationEnabled = pushManager.isVibrationEnabled(),
            pushToken = pushManager.getOrGeneratePushToken(),
            hasSeenStartupNotice = appPrefs.getBoolean("has_seen_startup_notice", false)
        )
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the database query running for five seconds after the last
     * collector leaves, then stops it; until the first row arrives, collectors see an empty list.
     */
    val offlineSnapshots = repository.allSnapshots.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    val pushNotifications = repository.allNotifications.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Starts at 0 until the repository flow emits its first count.
     */
    val unreadPushCount = repository.unreadNotificationCount.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = 0
    )

    init {
        viewModelScope.launch {
            // This collection runs for the whole life of viewModelScope, and each connectivity
            // change rewrites only isOnline.
            networkMonitor.isOnline().collect { online ->
                _uiState.update { it.copy(isOnline = online) }
            }
        }
        // The first cache size is computed once here; after that it only changes when a save,
        // delete or clear action calls refreshCacheSize again.
        refreshCacheSize()
    }

    /* --- WebView UI States & Updates --- */
    fun updateUrl(url: String) {
        // The error message stays: a failed load still reports its URL when it finishes.
        _uiState.update { it.copy(currentUrl = url) }
    }

    fun updateTitle(title: String) {
        _uiState.update { it.copy(pageTitle = title) }
    }

    /**
     * Progress defaults to the value already stored, so updateLoading(false) stops the spinner
     * without resetting the bar.
     */
    fun updateLoading(loading: Boolean, progress: Int = _uiState.value.loadingProgress) {
        _uiState.update { it.copy(isLoading = loading, loadingProgress = progress) }
    }

    fun updateNavigationState(canBack: Boolean, canForward: Boolean) {
        _uiState.update { it.copy(canGoBack = canBack, canGoForward = canForward) }
    }

    /**
     * Setting an error also ends loading, and passing null clears the message.
     */
    fun setError(errorMsg: String?) {
        _uiState.update { it.copy(isLoading = false, errorMessage = errorMsg) }
    }

    fun showSheet(sheet: ActiveSheet) {
        _uiState.update { it.copy(activeSheet = sheet) }
    }

    fun closeSheet() {
        _uiState.update { it.copy(activeSheet = ActiveSheet.NONE) }
    }

    fun showSnackbar(message: String) {
        _uiState.update { it.copy(userSnackbarMessage = message) }
    }

    fun dismissSnackbar() {
        _uiState.update { it.copy(userSnackbarMessage = null) }
    }

    /* --- Settings Actions --- */
    fun refreshCacheSize() {
        viewModelScope.launch {
            val formatted = WebCacheHelper.getCacheSizeFormatted(getApplication<Application>())
            _uiState.update { it.copy(cacheSize = formatted) }
        }
    }

    fun updateNotificationPermissionStatus() {
        _uiState.update { it.copy(isNotificationPermissionGranted = pushManager.areNotificationsEnabled()) }
    }

    fun toggleSound(enabled: Boolean) {
        pushManager.setSoundEnabled(enabled)
        _uiState.update { it.copy(isSoundEnabled = enabled) }
    }

    fun toggleVibration(enabled: Boolean) {
        pushManager.setVibrationEnabled(enabled)
        _uiState.update { it.copy(isVibrationEnabled = enabled) }
    }

    /* --- Offline Snapshots Actions --- */
    fun saveCurrentPageToOffline(webView: WebView?) {
        // A null WebView returns early without a snackbar, because there is no page to read.
        if (webView == null) return
        
        // URL and title are taken from state before the asynchronous script runs, so the saved
        // record matches the call time even if the page changes meanwhile.
        val url = _uiState.value.currentUrl
        val title = _uiState.value.pageTitle
        
        showSnackbar("Сохранение страницы в локальный кэш...")
        
        // Evaluate complete HTML of the document
        webView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();") { htmlResult ->
            viewModelScope.launch(Dispatchers.IO) {
                // htmlResult is returned as a JSON encoded string (surrounded by quotes and escaped)
                var cleanHtml = htmlResult ?: ""
                // The page comes back from evaluateJavascript as a JSON string literal. org.json
                // decodes it whole: "\u003Cp>C:\\new\u003C/p>" becomes <p>C:\new</p>.
                if (cleanHtml.startsWith("\"") && cleanHtml.endsWith("\"") && cleanHtml.length >= 2) {
                    cleanHtml = JSONTokener(cleanHtml).nextValue() as String
                }
                
                // A script result that is JavaScript null arrives as the literal text null, so it
                // is treated like an empty page and replaced by a small placeholder built from the
                // captured title and URL.
                if (cleanHtml.isBlank() || cleanHtml == "null") {
                    cleanHtml = """
                        <!DOCTYPE html>
                        <html>
                        <head><title>$title</title><meta name="viewport" content="width=device-width, initial-scale=1.0"></head>
                        <body style="font-family: sans-serif; padding: 20px; background: #121212; color: #fff;">
                            <h2>$title</h2>
                            <p>Сохраненная страница: <a href="$url" style="color: #64B5F6;">$url</a></p>
                            <p>Кэш офлайн-режима Hiozx</p>
                        </body>
                        </html>
                    """.trimIndent()
                }
                
                // The preview holds at most the first 250 characters of the HTML, so a
                // 1000-character page keeps indices 0 to 249.
                val snippet = if (cleanHtml.length > 250) cleanHtml.substring(0, 250) else cleanHtml
                
                repository.saveSnapshot(
                    url = url,
                    title = title,
                    htmlContent = cleanHtml,
                    previewSnippet = snippet
                )
                
                // The follow-up runs on the main thread after the insert has finished, so the
                // cache size and success message reflect the saved page.
                withContext(Dispatchers.Main) {
                    refreshCacheSize()
                    showSnackbar("Страница успешно сохранена для офлайн-доступа!")
                }
            }
        }
    }

    fun loadSnapshotIntoWebView(snapshot: OfflineSnapshot, webView: WebView?) {
        // Passing the snapshot URL as both base and history URL lets relative links and resources
        // resolve against the original address. With a null WebView, the state below is still
        // switched to offline mode.
        webView?.loadDataWithBaseURL(snapshot.url, snapshot.htmlContent, "text/html", "UTF-8", snapshot.url)
        _uiState.update { 
            // Entering a snapshot closes any sheet and clears a previous load error, so the
            // offline copy is not shown under a stale failure.
            it.copy(
                currentUrl = snapshot.url, 
                pageTitle = "[Офлайн кэш] ${snapshot.title}", 
                isViewingOfflineSnapshot = true, 
                activeOfflineSnapshotTitle = snapshot.title,
                activeSheet = ActiveSheet.NONE,
                errorMessage = null
            ) 
        }
        showSnackbar("Загружена сохраненная копия: ${snapshot.title}")
    }

    fun exitOfflineSnapshotView(webView: WebView?) {
        _uiState.update { 
            it.copy(
                isViewingOfflineSnapshot = false, 
                activeOfflineSnapshotTitle = null
            ) 
        }
        // Leaving offline mode always goes back to targetBaseUrl, not to the snapshot's own URL.
        webView?.loadUrl(targetBaseUrl)
    }

    fun deleteSnapshot(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteSnapshotById(id)
            // refreshCacheSize starts its own viewModelScope coroutine, so calling it from this IO
            // coroutine works without switching threads.
            refreshCacheSize()
            withContext(Dispatchers.Main) {
                showSnackbar("Страница удалена из кэша")
            }
        }
    }

    fun togglePinSnapshot(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // Whether the snapshot becomes pinned or unpinned is decided by the repository from
            // the stored row; the list updates through offlineSnapshots.
            repository.togglePin(id)
        }
    }

    fun clearAllOfflineSnapshots() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteAllSnapshots()
            refreshCacheSize()
            withContext(Dispatchers.Main) {
                showSnackbar("Все сохраненные страницы удалены")
            }
        }
    }

    /* --- Push Notification Actions --- */
    fun triggerPushNotification(title: String, body: String, targetUrl: String? = null) {
        // An empty or whitespace-only target such as "  " falls back to targetBaseUrl.
        val actualUrl = if (targetUrl.isNullOrBlank()) targetBaseUrl else targetUrl
        
        // The notification is shown at once. It is recorded in history separately on IO, so the
        // list may update slightly later.
        pushManager.showPushNotification(title, body, actualUrl)
        viewModelScope.launch(Dispatchers.IO) {
            repository.recordNotification(title, body, actualUrl)
        }
        showSnackbar("Пуш-уведомление отправлено!")
    }

    fun schedulePushNotification(title: String, body: String, delaySeconds: Int, targetUrl: String? = null) {
        val actualUrl = if (targetUrl.isNullOrBlank()) targetBaseUrl else targetUrl
        
        showSnackbar("Пуш-уведомление запланировано через $delaySeconds сек.")
        // The snackbar appears at scheduling time. The posted task runs on the main looper after
        // delaySeconds × 1000 ms, for example 5 s → 5000 ms, then shows and records the
        // notification.
        Handler(Looper.getMainLooper()).postDelayed({
            pushManager.showPushNotification(title, body, actualUrl)
            viewModelScope.launch(Dispatchers.IO) {
                repository.recordNotification(title, body, actualUrl)
            }
        }, (delaySeconds * 1000).toLong())
    }

    fun markNotificationAsRead(id: Long) {
        // Read state changes reach the UI only through pushNotifications and unreadPushCount, so
        // nothing is updated here directly.
        viewModelScope.launch(Dispatchers.IO) {
            repository.markNotificationAsRead(id)
        }
    }

    fun markAllNotificationsAsRead() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.markAllNotificationsAsRead()
        }
    }

    fun deleteNotification(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteNotification(id)
        }
    }

    fun clearAllNotifications() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearAllNotifications()
            withContext(Dispatchers.Main) {
                showSnackbar("История уведомлений очищена")
            }
        }
    }

    /* --- WebView Cache Deletion --- */
    fun clearAllWebCache(webView: WebView?, clearCookies: Boolean = false) {
        // Clearing runs on the calling thread before the size refresh starts; clearCookies also
        // clears cookies when true.
        WebCacheHelper.clearWebCache(
            webView, 
            getApplication<Application>(), 
            clearCookies
        )
        refreshCacheSize()
        showSnackbar("Кэш браузера очищен")
    }

    /* --- Startup Notice --- */
    fun onDismissStartupNotice() {
        // apply() writes the flag in the background. Updating the state directly hides the notice
        // right away, without reading the preferences again.
        appPrefs.edit().putBoolean("has_seen_startup_notice", true).apply()
        _uiState.update { it.copy(hasSeenStartupNotice = true) }
    }
}
