/*
 * Lets web pages running in a WebView call native Android features through one JavaScript
 * interface object: notifications, a push token, notification permission state, offline page
 * snapshots, vibration, sharing, in-app navigation and toasts. The companion object holds the
 * interface name and a script that replaces the page's Notification API so that it calls back into
 * this object. Work that touches the database runs on the injected coroutine scope on the IO
 * dispatcher. Anything that shows UI or starts an activity is posted to the main looper through
 * the shared handler.
 */
package com.example.notification

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.example.data.local.OfflineRepository
import com.example.ui.isWebUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class WebNotificationBridge(
    private val context: Context,
    private val pushManager: PushNotificationManager,
    private val repository: OfflineRepository,
    private val coroutineScope: CoroutineScope,
    private val onNavigateRequested: (String) -> Unit = {}
) {

    // JavascriptInterface methods are called off the main thread, so toasts, activity starts and
    // the navigation callback are posted through this handler.
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // The WebView must register this object under exactly this name, because the polyfill
        // calls window.AndroidNativeBridge.
        const val JS_INTERFACE_NAME = "AndroidNativeBridge"
        
        // JavaScript code to inject into WebView to support Notification.requestPermission and Notification objects
        val JS_NOTIFICATION_POLYFILL = """
            (function() {
                if (window.__hiozx_bridge_injected) return;
                window.__hiozx_bridge_injected = true;
                
                // Expose Android Bridge helpers
                window.AndroidBridge = window.AndroidNativeBridge;
                window.AndroidNotification = window.AndroidNativeBridge;
                
                // Polyfill Notification constructor
                window.Notification = function(title, options) {
                    options = options || {};
                    var body = options.body || '';
                    var url = options.data ? (options.data.url || '') : '';
                    if (window.AndroidNativeBridge && window.AndroidNativeBridge.showNotification) {
                        window.AndroidNativeBridge.showNotification(title, body, url);
                    }
                };
                
                window.Notification.permission = 'granted';
                window.Notification.requestPermission = function(callback) {
                    var status = 'granted';
                    if (window.AndroidNativeBridge && window.AndroidNativeBridge.getPermissionState) {
                        status = window.AndroidNativeBridge.getPermissionState();
                    }
                    if (callback) callback(status);
                    return Promise.resolve(status);
                };
                
                console.log('[Hiozx] Android Native Push & Offline Bridge initialized successfully');
            })();
        """.trimIndent()
    }

    // Send Local Notification (Direct from app)
    @JavascriptInterface
    fun showNotification(title: String, body: String, targetUrl: String?) {
        // The notification is shown straight away. Recording it is launched without waiting, so a
        // failed database write does not stop the notification from appearing.
        pushManager.showPushNotification(title, body, targetUrl)

        // Persist event to database automatically
        coroutineScope.launch(Dispatchers.IO) {
            repository.recordNotification(
                title = title,
                message = body,
                targetUrl = targetUrl
            )
        }
    }

    // Send Local Notification from JSON string (Convenient for Web Developers)
    @JavascriptInterface
    fun showNotificationJson(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            val title = json.optString("title", "Hiozx Web")
            val body = json.optString("body", json.optString("message", ""))
            val url = json.optString("url", json.optString("targetUrl", null))
            
            showNotification(title, body, url)
        } catch (e: Exception) {
            // For input that is not valid JSON, such as plain text, the whole raw string becomes
            // the body, with the default title and no url.
            showNotification("Hiozx Web", jsonString, null)
        }
    }

    // Push token of this device
    @JavascriptInterface
    fun getPushToken(): String {
        return pushManager.getOrGeneratePushToken()
    }

    // System Notifications Permission Status
    @JavascriptInterface
    fun getPermissionState(): String {
        return if (pushManager.areNotificationsEnabled()) "granted" else "denied"
    }

    // Notification permission state as seen by a permission request
    @JavascriptInterface
    fun requestPermission(): String {
        // This only reads the current setting and shows no system prompt. When notifications are
        // disabled it reports "default" instead of "denied".
        return if (pushManager.areNotificationsEnabled()) "granted" else "default"
    }

    // Save content for Offline storage directly from Web!
    @JavascriptInterface
    fun saveOfflineData(url: String, title: String, htmlContent: String) {
        coroutineScope.launch(Dispatchers.IO) {
            // The preview keeps the first 200 characters. Shorter content is stored whole as its
            // own preview.
            val snippet = if (htmlContent.length > 200) htmlContent.substring(0, 200) else htmlContent
            repository.saveSnapshot(
                url = url,
                title = title,
                htmlContent = htmlContent,
                previewSnippet = snippet
            )
            
            // The toast is posted only after saveSnapshot returns, so it follows the write.
            mainHandler.post {
                Toast.makeText(context, "Страница сохранена в локальный кэш", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Haptic / Vibration API
    @JavascriptInterface
    @Suppress("DEPRECATION")
    fun vibrate(milliseconds: Long) {
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The duration is clamped to the range 10 to 1000 ms, so 5000 becomes 1000 and 0
                // becomes 10. The same clamp applies on both API branches.
                val safeMillis = milliseconds.coerceIn(10L, 1000L)
                vibrator?.vibrate(VibrationEffect.createOneShot(safeMillis, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator?.vibrate(milliseconds.coerceIn(10L, 1000L))
            }
        } catch (e: Exception) {
            // vibration failures are ignored
        }
    }

    // Native Share API
    @JavascriptInterface
    fun shareUrl(title: String, url: String) {
        mainHandler.post {
            // FLAG_ACTIVITY_NEW_TASK is needed on both the send intent and the chooser because the
            // stored context may not be an Activity.
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_TEXT, "$title\n$url")
                type = "text/plain"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            val shareDialog = Intent.createChooser(sendIntent, "Поделиться ссылкой")
            shareDialog.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(shareDialog)
        }
    }

    // Native navigation override (http and https only)
    @JavascriptInterface
    fun navigateTo(url: String) {
        // URLs that fail isWebUrl are dropped silently. Accepted URLs reach the callback on the
        // main thread.
        if (!isWebUrl(url)) return
        mainHandler.post {
            onNavigateRequested(url)
        }
    }
    
    // Toast Notification bridge
    @JavascriptInterface
    fun toast(message: String) {
        // Toast.makeText must run on a thread with a Looper, which is why the call is posted to
        // the main handler.
        mainHandler.post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
