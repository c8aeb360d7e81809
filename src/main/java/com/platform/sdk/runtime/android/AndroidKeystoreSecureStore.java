/*
 * Keeps string secrets in private SharedPreferences, each sealed with AES-GCM under an AES key
 * that lives in Android Keystore under keyAlias. write seals with a provider-chosen IV and commits
 * a "v1:IV:ciphertext" record, and read splits and opens it. key() fetches that key or creates it
 * on first use, and the synchronized methods serialize that step with reads, writes and deletes on
 * one instance.
 */
package com.platform.sdk.runtime.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.platform.sdk.core.PlatformSecureStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * PlatformSecureStore over private SharedPreferences: each value is sealed with AES-GCM under a key
 * that stays in Android Keystore, stored as "v1:&lt;base64 IV&gt;:&lt;base64 ciphertext&gt;".
 */
public final class AndroidKeystoreSecureStore implements PlatformSecureStore {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String RECORD_VERSION = "v1";
    /**
     * Each sealed value carries this 16-byte tag after its ciphertext, so "abc" (3 UTF-8 bytes)
     * seals to 19 bytes, 28 Base64 characters.
     */
    private static final int TAG_SIZE_BITS = 128;

    private final SharedPreferences preferences;
    private final String keyAlias;

    public AndroidKeystoreSecureStore(Context context, String preferencesName, String keyAlias) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.keyAlias = keyAlias;
    }

    /** Null when nothing is stored or the record no longer opens (its key was replaced). */
    @Override
    public synchronized String read(String key) {
        String record = preferences.getString(key, null);
        if (record == null) return null;
        // Base64 output has no colons, so with a limit of 3 a well-formed record splits into
        // exactly version, IV and ciphertext.
        String[] parts = record.split(":", 3);
        if (parts.length != 3 || !RECORD_VERSION.equals(parts[0])) return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // If the alias is gone, key() makes a fresh key, and an old record then fails the tag
            // check and lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_SIZE_BITS, Base64.getDecoder().decode(parts[1])));
            return new String(cipher.doFinal(Base64.getDecoder().decode(parts[2])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            // Bad Base64 gives IllegalArgumentException and a tag mismatch gives
            // GeneralSecurityException; both read as null, like an empty key.
            return null;
        }
    }

    @Override
    public synchronized void write(String key, String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider picks a random one, read back by getIV(), and two
            // writes of one value give different records.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String record = RECORD_VERSION + ":" + Base64.getEncoder().encodeToString(cipher.getIV())
                + ":" + Base64.getEncoder().encodeToString(sealed);
            // commit() writes synchronously and reports failure, turned into an exception so a
            // failed save never passes silently.
            if (!preferences.edit().putString(key, record).commit()) {
                throw new IllegalStateException("secure store write failed");
            }
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("secure store encryption failed", error);
        }
    }

    @Override
    public synchronized void delete(String key) {
        preferences.edit().remove(key).commit();
    }

    private SecretKey key() throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            java.security.Key existing = keyStore.getKey(keyAlias, null);
            // An entry of another type under the alias is not used; control falls through and a
            // new AES key is made under that alias.
            if (existing instanceof SecretKey) return (SecretKey) existing;
        } catch (java.io.IOException error) {
            // Wrapping keeps one checked exception, so read turns this into null and write into
            // IllegalStateException.
            throw new GeneralSecurityException("Android Keystore is unavailable", error);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
