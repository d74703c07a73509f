/*
 * Hosts a single WebView inside a Compose Scaffold and ties it to MainViewModel. The view model's
 * flows are collected into Compose state, and the WebView client callbacks push the URL, loading
 * progress, navigation flags, title and errors back into the view model. The top bar, error card
 * and bottom sheets turn user actions into view model calls, and many of those calls receive the
 * WebView held in webViewInstance, which stays null until the AndroidView factory has run.
 * isWebUrl checks URLs from the launch argument and from notifications before they are loaded.
 * Back presses are resolved in order: open sheet, then offline snapshot view, then WebView
 * history.
 */
package com.example.ui

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.net.Uri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.notification.WebNotificationBridge
import com.example.ui.components.OfflineFallbackCard
import com.example.ui.components.OfflineHubSheet
import com.example.ui.components.PushNotificationHubSheet
import com.example.ui.components.StartupNoticeDialog
import com.example.ui.components.TopWebAppBar
import com.example.webview.AppWebChromeClient
import com.example.webview.AppWebViewClient

internal fun isWebUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    // A string without a scheme yields a null scheme here, which fails both comparisons below.
    val scheme = Uri.parse(url.trim()).scheme?.lowercase()
    return scheme == "http" || scheme == "https"
}

/**
 * initialTargetUrl is read in two places: the WebView factory uses it as the boot URL, and a
 * LaunchedEffect keyed on it loads later values into the already created WebView.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    initialTargetUrl: String? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The scope is cancelled when MainScreen leaves the composition, so coroutines the bridge
    // starts on it do not outlive the screen.
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED; each new emission recomposes the
    // readers of these values.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val offlineSnapshots by viewModel.offlineSnapshots.collectAsStateWithLifecycle()
    val pushNotifications by viewModel.pushNotifications.collectAsStateWithLifecycle()
    val unreadCount by viewModel.unreadPushCount.collectAsStateWithLifecycle()

    // Kept in Compose state so lambdas created before the WebView exists still see it once it is
    // assigned; until then every use goes through ?. or hands a null to the view model.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Request permissions launcher
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            viewModel.updateNotificationPermissionStatus()
            if (isGranted) {
                // The permission status has already been re-read for both outcomes; only the
                // snackbar text depends on isGranted.
                viewModel.showSnackbar("Разрешение на пуш-уведомления получено!")
            } else {
                viewModel.showSnackbar("Уведомления отключены в настройках системы")
            }
        }
    )

    // Load the initial target URL once the WebView exists
    LaunchedEffect(initialTargetUrl) {
        // The effect is keyed only on initialTargetUrl, so it does not rerun when webViewInstance
        // is set later. If the WebView is still null, this run does nothing, and the factory's
        // bootUrl loads the same value instead.
        if (!initialTargetUrl.isNullOrBlank() && isWebUrl(initialTargetUrl) && webViewInstance != null) {
            webViewInstance?.loadUrl(initialTargetUrl)
            // Sets the view model URL right away; onPageStarted sets it again once the load
            // actually begins.
            viewModel.updateUrl(initialTargetUrl)
        }
    }

    // Show pending snackbar messages
    LaunchedEffect(uiState.userSnackbarMessage) {
        // Keyed on the message, so each new message restarts the effect. showSnackbar suspends
        // until the snackbar is dismissed or times out, and only then is the message cleared. A
        // new message arriving mid-display cancels this coroutine, which also removes the current
        // snackbar.
        uiState.userSnackbarMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            // Clearing turns the key to null, which restarts the effect once and falls straight
            // through the let.
            viewModel.dismissSnackbar()
        }
    }

    // Ask for permission on startup of certain versions
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions never
        // prompt. The Unit key means the check runs once when MainScreen enters the composition.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!uiState.isNotificationPermissionGranted) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Handle Back Button (intercept to let WebView browse history); on the first page Back leaves the screen
    BackHandler(enabled = uiState.activeSheet != ActiveSheet.NONE || uiState.isViewingOfflineSnapshot || uiState.canGoBack) {
        // The handler is enabled only when one of these branches can apply. Otherwise the system
        // handles Back and leaves the screen. A sheet takes priority over the snapshot view, and
        // both take priority over web history.
        if (uiState.activeSheet != ActiveSheet.NONE) {
            viewModel.closeSheet()
        } else if (uiState.isViewingOfflineSnapshot) {
            viewModel.exitOfflineSnapshotView(webViewInstance)
        } else if (webViewInstance?.canGoBack() == true) {
            webViewInstance?.goBack()
        }
    }

    // Safe-drawing insets keep content clear of system bars and cutouts, and the Scaffold's
    // paddingValues then push the Box below the top bar. Share sends the title and URL on two
    // lines as plain text through a chooser. Open-in-browser hands currentUrl to an ACTION_VIEW
    // intent.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        topBar = {
            TopWebAppBar(
                title = uiState.pageTitle,
                snapshotsCount = offlineSnapshots.size,
                unreadCount = unreadCount,
                isViewingOfflineSnapshot = uiState.isViewingOfflineSnapshot,
                onOfflineHubClick = { viewModel.showSheet(ActiveSheet.OFFLINE_HUB) },
                onNotificationsClick = { viewModel.showSheet(ActiveSheet.PUSH_NOTIFICATIONS) },
                onSaveOffline = { viewModel.saveCurrentPageToOffline(webViewInstance) },
                onRefresh = { webViewInstance?.reload() },
                onShare = {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, "${uiState.pageTitle}\n${uiState.currentUrl}")
                        .setType("text/plain")
                    context.startActivity(Intent.createChooser(sendIntent, "Поделиться ссылкой"))
                },
                onOpenInBrowser = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uiState.currentUrl)))
                },
                onClearBrowserCache = { viewModel.clearAllWebCache(webViewInstance) },
                onExitOffline = { viewModel.exitOfflineSnapshotView(webViewInstance) }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Web View Component
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // MATCH_PARENT lets the WebView fill whatever size AndroidView gives it.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // Settings are applied before the bridge, the clients and the first
                        // loadUrl, so the very first page loads with them.
                        settings.apply {
                            // Page scripts can reach the interface registered below only while
                            // JavaScript is enabled.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            allowFileAccess = true
                            allowContentAccess = true
                            // Together with useWideViewPort, this zooms out to fit wide pages on
                            // load.
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            setSupportZoom(true)
                            // Pinch zoom stays available while displayZoomControls = false hides
                            // the on-screen zoom buttons.
                            builtInZoomControls = true
                            displayZoomControls = false
                            // Lets scripts call window.open without a user gesture.
                            javaScriptCanOpenWindowsAutomatically = true
                            mediaPlaybackRequiresUserGesture = false // Allow auto playing media
                            // Set cache mode based on online/offline state
                            cacheMode = if (uiState.isOnline) {
                                // LOAD_DEFAULT follows HTTP cache headers. LOAD_CACHE_ELSE_NETWORK
                                // uses any cached copy even if expired and goes to the network
                                // only when nothing is cached. The factory reads isOnline once;
                                // the update block below keeps the mode current afterwards.
                                WebSettings.LOAD_DEFAULT
                            } else {
                                // Prefer cached content when offline
                                WebSettings.LOAD_CACHE_ELSE_NETWORK
                            }
                        }

                        // Register Native JavaScript Interface Bridge
                        addJavascriptInterface(
                            WebNotificationBridge(
                                context = ctx,
                                pushManager = viewModel.pushManager,
                                repository = viewModel.repository,
                                coroutineScope = coroutineScope,
                                onNavigateRequested = { url -> this.loadUrl(url) }
                            ),
                            WebNotificationBridge.JS_INTERFACE_NAME
                        )

                        // Default clients setup
                        webViewClient = AppWebViewClient(
                            context = ctx,
                            onPageStarted = { url ->
                                // A new page load clears any earlier error message.
                                viewModel.setError(null)
                                viewModel.updateUrl(url)
                                viewModel.updateLoading(true, 15)
                                viewModel.updateNavigationState(canGoBack(), canGoForward())
                            },
                            onPageFinished = { url ->
                                viewModel.updateUrl(url)
                                viewModel.updateLoading(false, 100)
                                viewModel.updateNavigationState(canGoBack(), canGoForward())
                                // Refresh cache size
                                viewModel.refreshCacheSize()
                            },
                            onFailureLoading = { statusCode, description, failingUrl ->
                                // Load errors are ignored while an offline snapshot is shown
                                if (!uiState.isViewingOfflineSnapshot) {
                                    // Setting this message makes OfflineFallbackCard appear below.
                                    // The next onPageStarted clears it again.
                                    viewModel.setError("Не удалось загрузить $failingUrl: $description")
                                }
                            }
                        )

                        // Any progress below 100 marks the page as loading and 100 clears it.
                        // onPageStarted seeds 15 so the bar shows at once, and onPageFinished
                        // forces false and 100. The bridge registered above loads navigation
                        // requests into this same WebView through its onNavigateRequested lambda.
                        webChromeClient = AppWebChromeClient(
                            onProgressChanged = { newProgress ->
                                viewModel.updateLoading(newProgress < 100, newProgress)
                            },
                            onTitleChanged = { title ->
                                viewModel.updateTitle(title)
                            }
                        )

                        // Load target url otherwise load remote default
                        val bootUrl = initialTargetUrl?.takeIf { isWebUrl(it) } ?: viewModel.targetBaseUrl
                        loadUrl(bootUrl)

                        // Assigned last, after settings, clients and the first load, so the
                        // recomposition triggered by this state write sees a fully configured
                        // WebView.
                        webViewInstance = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { webView ->
                    // Keep state consistent if online status change
                    webView.settings.cacheMode = if (uiState.isOnline) {
                        // update reruns when a state it reads changes, here uiState.isOnline.
                        // Going offline therefore switches the existing WebView to cache-first
                        // without recreating it.
                        WebSettings.LOAD_DEFAULT
                    } else {
                        WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }
                }
            )

            // Progress indicator (Loading Bar)
            androidx.compose.animation.AnimatedVisibility(
                visible = uiState.isLoading && uiState.loadingProgress < 100,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = androidx.compose.animation.fadeIn(),
                exit = androidx.compose.animation.fadeOut()
            ) {
                // Shown only while isLoading is true and progress is below 100. Progress 15
                // becomes 0.15f. The lambda form reads the value at draw time rather than during
                // composition.
                LinearProgressIndicator(
                    progress = { uiState.loadingProgress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                )
            }

            // Error card with offline fallback
            uiState.errorMessage?.let { errorMsg ->
                if (!uiState.isViewingOfflineSnapshot) {
                    // The card appears only when an error is set and no snapshot is on screen.
                    // Retry clears the error before reloading, so a reload that fails again sets a
                    // fresh message. The second button opens the offline hub.
                    OfflineFallbackCard(
                        errorMessage = errorMsg,
                        snapshotsCount = offlineSnapshots.size,
                        onRetry = {
                            viewModel.setError(null)
                            webViewInstance?.reload()
                        },
                        onSavedOpenClick = {
                            viewModel.showSheet(ActiveSheet.OFFLINE_HUB)
                        }
                    )
                }
            }
        }

        // Bottom sheets
        if (uiState.activeSheet == ActiveSheet.OFFLINE_HUB) {
            // The sheets sit after the Box in the Scaffold content. Because activeSheet holds a
            // single value, at most one of them is shown. Delete and pin act by id, while loading
            // a snapshot also needs the WebView.
            OfflineHubSheet(
                snapshots = offlineSnapshots,
                cacheSize = uiState.cacheSize,
                onClose = { viewModel.closeSheet() },
                onSavePage = { viewModel.saveCurrentPageToOffline(webViewInstance) },
                onLoadSnapshot = { snapshot -> viewModel.loadSnapshotIntoWebView(snapshot, webViewInstance) },
                onDeleteSnapshot = { id -> viewModel.deleteSnapshot(id) },
                onPinSnapshot = { id -> viewModel.togglePinSnapshot(id) },
                onClearAll = { viewModel.clearAllOfflineSnapshots() },
                onClearWebCache = { viewModel.clearAllWebCache(webViewInstance) }
            )
        }

        if (uiState.activeSheet == ActiveSheet.PUSH_NOTIFICATIONS) {
            // On API 33 and above, the permission button reuses the launcher above, so its result
            // also goes through the status refresh and the snackbar.
            PushNotificationHubSheet(
                isPermissionGranted = uiState.isNotificationPermissionGranted,
                pushToken = uiState.pushToken,
                isSoundEnabled = uiState.isSoundEnabled,
                isVibrationEnabled = uiState.isVibrationEnabled,
                notifications = pushNotifications,
                onRequestPermissionClick = {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below API 33, no runtime request exists, so only a snackbar is shown.
                        viewModel.showSnackbar("Уведомления уже включены в системе")
                    }
                },
                onToggleSound = { enabled -> viewModel.toggleSound(enabled) },
                onToggleVibration = { enabled -> viewModel.toggleVibration(enabled) },
                onSendOfflineTest = { title, body, link ->
                    viewModel.triggerPushNotification(title, body, link)
                },
                onSendDelayed = { title, body, delaySec, link ->
                    viewModel.schedulePushNotification(title, body, delaySec, link)
                },
                onClickNotification = { notif ->
                    viewModel.markNotificationAsRead(notif.id)
                    viewModel.closeSheet()
                    // Navigate WebView to target
                    if (!notif.targetUrl.isNullOrBlank() && isWebUrl(notif.targetUrl)) {
                        // A tapped notification is marked read and the sheet closes either way.
                        // The WebView navigates only when targetUrl passes isWebUrl, so a missing
                        // or non-http(s) link just closes the sheet.
                        webViewInstance?.loadUrl(notif.targetUrl)
                    }
                },
                onMarkAllRead = { viewModel.markAllNotificationsAsRead() },
                onDeleteNotification = { id -> viewModel.deleteNotification(id) },
                onClearAll = { viewModel.clearAllNotifications() },
                onClose = { viewModel.closeSheet() }
            )
        }

        // Display startup notice if haven't seen yet
        if (!uiState.hasSeenStartupNotice) {
            // The dialog stays composed for as long as uiState reports the notice unseen.
            // Dismissal is reported through onDismissStartupNotice.
            StartupNoticeDialog(
                onDismiss = { viewModel.onDismissStartupNotice() }
            )
        }
    }
}
