/*
 * Forwards WebView callbacks to two lambdas stored at construction. Progress is the 0 to 100 value
 * that WebView reports, and each title received is passed on unchanged.
 */
package com.example.webview

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands the page's load progress and title to the screen.
 */
class AppWebChromeClient(
    onProgressChanged: (Int) -> Unit,
    onTitleChanged: (String) -> Unit
) : WebChromeClient() {

    private val progressListener = onProgressChanged
    private val titleListener = onTitleChanged

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progressListener(newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        titleListener(title)
    }
}
