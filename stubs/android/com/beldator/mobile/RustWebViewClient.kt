// Stand-in for the Tauri runtime's RustWebViewClient: a WebViewClient that keeps the address of
// the page the WebView is on.
package com.beldator.mobile

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient(var currentUrl: String) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        currentUrl = url
    }
}
