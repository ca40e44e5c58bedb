// Stand-in for the Tauri runtime's generated TauriActivity (the runtime is not here): it makes
// the WebView, attaches the ipc bridge, hands the WebView to the app and loads the front-end.
package com.beldator.mobile

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

abstract class TauriActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val client = RustWebViewClient(FRONTEND_URL)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = client
        webView.addJavascriptInterface(Ipc(client), "ipc")
        onWebViewCreate(webView)
        webView.loadUrl(FRONTEND_URL)
        setContentView(webView)
    }

    open fun onWebViewCreate(webView: WebView) {}

    companion object {
        /** Where the runtime serves the bundled web front-end. */
        const val FRONTEND_URL = "http://tauri.localhost/"
    }
}
