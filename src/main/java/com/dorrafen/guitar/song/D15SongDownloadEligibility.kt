/*
 * Keeps one validated token in a no-backup file, encrypted with an AES-GCM key kept in the Android
 * keystore under a fixed alias. save checks the token, encrypts it with a keystore-chosen IV and
 * writes the versioned blob atomically. load reads and decrypts that blob and returns null on any
 * failure, such as a missing file, a missing key, a bad layout or an invalid token. clear deletes
 * the file but leaves the key in place.
 */
package com.dorrafen.guitar.song

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class D15SongDownloadEligibility(context: Context) {
    private val file =
        AtomicFile(File(context.noBackupFilesDir, "d15-song-eligibility-v1"))
    private val alias = "D15.OfficialSongs.Persistent.v1"

    /**
     * Returns the existing key for the alias, and generates a new GCM key only when create is
     * true, so load never creates a key.
     */
    private fun key(create: Boolean): SecretKey? {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    // Stored layout: one version byte, a 12-byte IV, then the GCM ciphertext.
    fun load(): String? = runCatching {
        val bytes = file.openRead().use { it.readBytes() }
        // The 30-byte minimum is 1 version byte, a 12-byte IV and a 16-byte tag, plus at least one
        // token byte.
        require(bytes.size in 30..1024 && bytes[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            requireNotNull(key(false)),
            GCMParameterSpec(128, bytes.copyOfRange(1, 13)),
        )
        // doFinal checks the 128-bit tag, so a file that was altered or made under another key
        // throws, and load returns null.
        cipher.doFinal(bytes.copyOfRange(13, bytes.size))
            .toString(Charsets.US_ASCII)
            .also { require(D15OfficialSongContract.validToken(it)) }
    }.getOrNull()

    fun save(token: String) {
        require(D15OfficialSongContract.validToken(token))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, requireNotNull(key(true)))
        // The keystore chooses the IV, and the layout reserves exactly 12 bytes for it, so any
        // other size is refused before anything is written.
        require(cipher.iv.size == 12)
        val value = byteArrayOf(1) + cipher.iv +
            cipher.doFinal(token.toByteArray(Charsets.US_ASCII))
        // failWrite drops the partial write on error, so the previously stored token is kept and
        // the error is rethrown.
        val output = file.startWrite()
        try {
            output.write(value)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    fun clear() = file.delete()
}
