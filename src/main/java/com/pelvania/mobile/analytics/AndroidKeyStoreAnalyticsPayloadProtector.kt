/*
 * Encrypts a payload string into the text record "v1:<base64 IV>:<base64 ciphertext>" and turns
 * such a record back into the string. Both directions load the keystore and fetch the key by alias
 * on every call. The key is generated on first use, so protect and unprotect must be given the
 * same alias. If that key is lost or replaced, older records can no longer be read.
 */
package com.pelvania.mobile.analytics

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.platform.sdk.analytics.AnalyticsPayloadProtector
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps the analytics encryption key inside Android Keystore and encrypts
 * analytics payloads with AES-GCM.
 */
class AndroidKeyStoreAnalyticsPayloadProtector(
    private val keyAlias: String
) : AnalyticsPayloadProtector {
    override fun protect(plaintext: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed because the generated key keeps Keystore's default randomized-encryption
        // rule, so the cipher makes a fresh IV and it is read back here.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        // In GCM the result is the ciphertext followed by a 16-byte tag, so a 10-byte UTF-8 input
        // gives 26 bytes.
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return listOf(
            RECORD_VERSION,
            Base64.getEncoder().encodeToString(iv),
            Base64.getEncoder().encodeToString(ciphertext)
        ).joinToString(":")
    }

    override fun unprotect(protectedValue: String): String {
        // limit = 3 leaves any further colons in the last part. Standard Base64 never contains a
        // colon, so a record from protect always splits into exactly three parts.
        val parts = protectedValue.split(':', limit = 3)
        // A missing or different version prefix throws IllegalArgumentException before any
        // decryption is tried.
        require(parts.size == 3 && parts[0] == RECORD_VERSION) { "unsupported analytics record" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(TAG_SIZE_BITS, Base64.getDecoder().decode(parts[1]))
        )
        // A wrong key, IV or altered ciphertext fails the GCM tag check, so doFinal throws instead
        // of returning changed text.
        return cipher.doFinal(Base64.getDecoder().decode(parts[2])).toString(Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // The Android Keystore must be loaded with a null parameter before any lookup.
        keyStore.load(null)
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        // This is reached only when the alias holds no secret key. generateKey stores the new key
        // under that alias, so later calls find it.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val RECORD_VERSION = "v1"
        const val TAG_SIZE_BITS = 128
    }
}
