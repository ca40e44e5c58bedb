package com.beldator.mobile

import android.webkit.JavascriptInterface

/**
 * Passes each non-null message from the web page to native code, along with the client's current
 * URL.
 */
class Ipc(val webViewClient: RustWebViewClient) {
    @JavascriptInterface
    fun postMessage(message: String?) {
        if (message != null) {
            ipc(webViewClient.currentUrl, message)
        }
    }

    private external fun ipc(url: String, message: String)

    companion object {
        // Runs when the companion is first initialized, so the native library is loaded before ipc
        // can be called.
        init {
            System.loadLibrary("orca_mobile_lib")
        }
    }
}
