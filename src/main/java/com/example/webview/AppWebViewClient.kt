package com.example.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.notification.WebNotificationBridge
import com.example.ui.isWebUrl

/**
 * Reports page starts, finishes and main-frame load errors, injects the notification polyfill into
 * each finished page, and hands links that are not http or https (tel:, mailto:) to the system.
 */
class AppWebViewClient(
    private val context: Context,
    onPageStarted: (String) -> Unit,
    onPageFinished: (String) -> Unit,
    onFailureLoading: (Int, String, String) -> Unit
) : WebViewClient() {

    private val pageStartedListener = onPageStarted
    private val pageFinishedListener = onPageFinished
    private val failureListener = onFailureLoading

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        pageStartedListener(url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        pageFinishedListener(url)
        view.evaluateJavascript(WebNotificationBridge.JS_NOTIFICATION_POLYFILL, null)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            failureListener(error.errorCode, error.description.toString(), request.url.toString())
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (isWebUrl(request.url.toString())) return false
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
            // No app on the device handles this link.
        }
        return true
    }
}
