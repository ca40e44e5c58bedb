/*
 * Checks how OrcaKeystorePlugin hands the front-end its 32-byte data key: made once, wrapped into
 * orca_dek.bin, and unwrapped again after the in-memory copy is cleared. forgetCachedKey clears
 * OrcaKeystore's cached field by reflection to mimic a restart, and call drives getDataKey through
 * an Invoke whose resolve and reject callbacks set the returned string.
 */
package com.beldator.mobile

import android.util.Base64
import app.tauri.plugin.Invoke
import device.AndroidKeyStoreProvider
import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreTest {

    private lateinit var plugin: OrcaKeystorePlugin
    private lateinit var wrapped: File

    @Before
    fun load() {
        // Cleared before launch so no key cached by an earlier test is handed back.
        forgetCachedKey()
        val activity = launchApp().get()
        plugin = OrcaKeystorePlugin(activity)
        wrapped = File(activity.filesDir, "orca_dek.bin")
    }

    /** As after a restart of the app: only the wrapped file and the device keystore remain. */
    private fun forgetCachedKey() =
        OrcaKeystore::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(OrcaKeystore, null)

    /** The front-end's call, as the Tauri runtime makes it: the resolved key, or the rejection. */
    private fun call(): String {
        var answer = ""
        // answer is read as soon as getDataKey returns, so this relies on the plugin resolving or
        // rejecting before it returns.
        plugin.getDataKey(Invoke({ answer = it.getString("key") }, { answer = "rejected: $it" }))
        return answer
    }

    @Test
    fun dataKeyIsMadeOnceAndKept() {
        val key = call()
        // The key must come back as a single line of Base64.
        assertFalse(key.contains('\n'))
        assertEquals(32, Base64.decode(key, Base64.DEFAULT).size)
        assertEquals(60, wrapped.length())
        assertEquals(key, call())
        forgetCachedKey()
        assertEquals(key, call())
    }

    @Test
    fun brokenWrapIsReplacedByAFreshKey() {
        val key = call()
        // Changing one byte of the wrapped file makes the unwrap fail; a new key replaces it and
        // is itself kept across a restart.
        wrapped.writeBytes(wrapped.readBytes().also { it[20] = (it[20] + 1).toByte() })
        forgetCachedKey()
        val fresh = call()
        assertNotEquals(key, fresh)
        assertEquals(32, Base64.decode(fresh, Base64.DEFAULT).size)
        forgetCachedKey()
        assertEquals(fresh, call())

        // A file too short to hold a wrap is also replaced by a fresh key.
        wrapped.writeBytes(ByteArray(5))
        forgetCachedKey()
        assertNotEquals(fresh, call())
    }

    @Test
    fun keystoreFailureIsARejectionNamingOnlyTheException() {
        val key = call()
        forgetCachedKey()
        // Without the provider the keystore lookup fails, and the rejection names only the
        // exception's class.
        Security.removeProvider("AndroidKeyStore")
        try {
            assertEquals("rejected: Keystore unavailable: KeyStoreException", call())
        } finally {
            // Re-added in finally so later tests still find the provider.
            Security.addProvider(AndroidKeyStoreProvider())
        }
        // Not a permanent failure: the wrap is kept and the same key comes back.
        assertTrue(wrapped.exists())
        assertEquals(key, call())
    }
}
