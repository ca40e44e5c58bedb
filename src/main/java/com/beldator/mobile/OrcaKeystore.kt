package com.beldator.mobile

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Wraps the app's data key under an Android Keystore AES-GCM master key.
 * The wrapped blob lives in app-private storage.
 */
object OrcaKeystore {

    private const val KEYSTORE = "AndroidKeyStore"
    private const val MASTER_ALIAS = "orca_master_key_v1"
    private const val DEK_FILE = "orca_dek.bin"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val TAG = "OrcaKeystore"

    @Volatile
    private var cached: ByteArray? = null

    private val lock = Any()

    /**
     * Read the current 32-byte DEK. Generate-and-wrap on first call.
     *
     * Losing the wrapped file makes the vault undecryptable.
     */
    fun dataKey(context: Context): ByteArray = synchronized(lock) {
        // After the first success, later calls skip disk and the keystore.
        cached?.let { return@synchronized it }
        val file = File(context.filesDir, DEK_FILE)
        val key = if (file.exists()) {
            try {
                // A non-permanent failure propagates and nothing is cached, so the next call tries
                // again.
                unwrap(file.readBytes())
            } catch (e: Exception) {
                // A permanently broken key is not transient: without
                // replacing it, every launch fails here and the vault
                // becomes unreachable for good. Drop the file and master
                // and mint fresh; what the old wrap held is lost.
                if (!isPermanent(e)) throw e
                Log.w(TAG, "data key could not be unwrapped, making a new one: ${e.javaClass.simpleName}")
                // The file goes first, then the master, so master() inside createDataKey generates
                // a fresh master.
                file.delete()
                deleteMaster()
                createDataKey(file)
            }
        } else {
            createDataKey(file)
        }
        cached = key
        key
    }

    /** Key/auth failures that retrying can never fix. */
    private fun isPermanent(e: Exception): Boolean =
        e is AEADBadTagException || e is KeyPermanentlyInvalidatedException ||
            e is UnrecoverableKeyException || e is IllegalStateException ||
            e is IllegalArgumentException

    /**
     * An AndroidKeyStore instance must be loaded with null before use.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun master(): SecretKey {
        val ks = keyStore()
        (ks.getKey(MASTER_ALIAS, null) as? SecretKey)?.let { return it }

        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            MASTER_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        gen.init(spec)
        return gen.generateKey()
    }

    private fun deleteMaster() {
        // Best effort; a failure here is ignored.
        try {
            keyStore().deleteEntry(MASTER_ALIAS)
        } catch (_: Exception) {
        }
    }

    private fun createDataKey(file: File): ByteArray {
        // 32 random bytes make a 256-bit key.
        val dek = ByteArray(32)
        SecureRandom().nextBytes(dek)

        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, master())
        // The cipher generates the IV. The blob is the 12-byte IV, then the 32-byte key, then a
        // 16-byte tag: 60 bytes in all.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(dek)
        val blob = iv + ciphertext
        // Write-temp-then-rename: a torn write would lose the DEK forever
        // and brick the vault.
        val tmp = File(file.parentFile, "$DEK_FILE.tmp")
        tmp.writeBytes(blob)
        // If rename fails, for example because the target exists, the old file is removed and the
        // rename tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IllegalStateException("could not store the data key")
        }
        return dek
    }

    private fun unwrap(wrapped: ByteArray): ByteArray {
        // Only blobs longer than the 12-byte IV prefix are accepted.
        require(wrapped.size > IV_BYTES) { "wrapped key too short" }
        val ks = keyStore()
        val master = ks.getKey(MASTER_ALIAS, null) as? SecretKey
            ?: error("master key missing")

        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            master,
            GCMParameterSpec(TAG_BITS, wrapped, 0, IV_BYTES),
        )
        val dek = cipher.doFinal(wrapped, IV_BYTES, wrapped.size - IV_BYTES)
        require(dek.size == 32) { "unexpected data key length" }
        return dek
    }
}
