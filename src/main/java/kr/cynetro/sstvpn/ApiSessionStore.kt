/*
 * Keeps one refresh token in private preferences, encrypted with an AES-GCM key held in the
 * Android keystore. save creates the key on first use, encrypts the token and stores
 * "nonce.ciphertext" in Base64. load reverses this, and clear removes the entry. The key alias and
 * the associated-data label must match between save and load.
 */
package kr.cynetro.sstvpn

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ApiSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("sst-account", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored. A malformed, tampered or undecryptable value is removed
     * through clear, which throws if that removal fails; otherwise null is returned.
     */
    fun load(): String? {
        val stored = prefs.getString("refresh-token", null) ?: return null
        return try {
            require(stored.length <= 12_000)
            val parts = stored.split('.', limit = 2)
            require(parts.size == 2)
            val nonce = Base64.decode(parts[0], Base64.NO_WRAP)
            // Only a 12-byte nonce is accepted.
            require(nonce.size == 12)
            val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(algorithm)
            val key = checkNotNull(readKey()) { "Session key unavailable" }
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
            cipher.updateAAD(purpose)
            cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
        } catch (_: Exception) {
            clear()
            null
        }
    }

    fun save(token: String) {
        try {
            // Reuses the existing key or generates a 256-bit GCM key. Randomized encryption makes
            // the cipher choose the IV, so the nonce is read back from cipher.iv rather than
            // supplied.
            val key = readKey() ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply {
                    init(
                        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build()
                    )
                }.generateKey()
            val cipher = Cipher.getInstance(algorithm)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(purpose)
            val nonce = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val data = Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
            // commit writes synchronously, so a failed write is detected here. On any failure the
            // entry is removed and a session_storage ApiException is thrown.
            check(prefs.edit().putString("refresh-token", "$nonce.$data").commit()) { "Session write failed" }
        } catch (_: Exception) {
            prefs.edit().remove("refresh-token").commit()
            throw ApiException(0, "session_storage", "Android не смог сохранить сеанс. Войдите без сохранения или повторите вход.")
        }
    }

    fun clear() {
        if (!prefs.edit().remove("refresh-token").commit()) {
            throw ApiException(0, "session_storage", "Android не смог удалить сохранённый сеанс. Повторите выход.")
        }
    }

    private fun readKey(): SecretKey? {
        val key = KeyStore.getInstance(keystore).apply { load(null) }.getKey(alias, null)
        return key as? SecretKey
    }

    private companion object {
        const val alias = "sst-account-session-v1"
        const val keystore = "AndroidKeyStore"
        const val algorithm = "AES/GCM/NoPadding"
        /**
         * Associated data bound into the GCM tag; changing it makes every stored token fail to
         * decrypt and be cleared.
         */
        val purpose = "SST VPN Android refresh token / v1".toByteArray(Charsets.US_ASCII)
    }
}
