/*
 * Hands the Keystore-wrapped data key to the Tauri frontend: the command base64-encodes it without
 * line breaks under "key", or rejects on any exception.
 */
package com.beldator.mobile

import android.app.Activity
import android.util.Base64
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/**
 * Single command (`getDataKey`) hands back the base64 data key.
 */
@TauriPlugin
class OrcaKeystorePlugin(private val activity: Activity) : Plugin(activity) {

    @Command
    fun getDataKey(invoke: Invoke) {
        try {
            // The first call may generate and wrap a fresh key; later calls return the cached one.
            val key = OrcaKeystore.dataKey(activity.applicationContext)
            val response = JSObject()
            response.put("key", Base64.encodeToString(key, Base64.NO_WRAP))
            invoke.resolve(response)
        } catch (e: Exception) {
            // Only the exception's class name reaches the caller, not its message.
            invoke.reject("Keystore unavailable: ${e.javaClass.simpleName}")
        }
    }
}
