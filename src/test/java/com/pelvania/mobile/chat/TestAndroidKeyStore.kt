/*
 * Registers a JCA provider named AndroidKeyStore so that code asking for that keystore or for AES
 * key generation works in JVM tests. Store and Generator share the object's in-memory alias map,
 * so a key made by Generator is later returned by Store.engineGetKey under the same alias. Entries
 * leave the map only through engineDeleteEntry, so keys persist across tests in the same JVM.
 */
package com.pelvania.mobile.chat

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Test-only "AndroidKeyStore" (absent under Robolectric): AES keys kept in memory by alias. */
internal object TestAndroidKeyStore {
    private val keys = mutableMapOf<String, SecretKey>()

    fun install() {
        // Returns early when a provider of that name is already registered, so repeated calls
        // never add a second one.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test") {
            init {
                // Services are registered by class name and the security framework instantiates
                // them reflectively, which is why Store and Generator are public nested classes
                // with no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys are kept; any other key type fails the cast with a
            // ClassCastException.
            keys[alias] = key as SecretKey
        }
        /**
         * Raw-byte key entries and certificate entries are accepted and silently dropped.
         */
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = Unit
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * The aliases are copied to a list first, so the enumeration does not see later changes to
         * the map.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Nothing is persisted: store and load do nothing, so loading with a null stream leaves
         * the map as it is.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Set only by the spec-taking engineInit; the other init overloads leave it unchanged.
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // The alias is read reflectively through a getKeystoreAlias getter, so any spec class
            // with that method works; a spec without it throws NoSuchMethodException.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Always makes 32 random bytes, a 256-bit AES key, whatever key size was requested, and
         * stores it under the current alias, replacing any key already there.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }
}
