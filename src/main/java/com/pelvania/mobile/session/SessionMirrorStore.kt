/*
 * Keeps one SessionMirror as a JSON string under a single SharedPreferences key. Every read and
 * save converts through the nested Serializer. Save skips the write when the serialized text
 * matches what is already stored. Change listeners react only to that key. fromContext builds the
 * store on the app's private preferences file and attaches the secure token store that
 * requireSecureTokenStore demands.
 */
package com.pelvania.mobile.session

import android.content.SharedPreferences
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

class SessionMirrorStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer(),
    private val secureTokenStore: SecurePlatformTokenStore? = null,
) {
    /**
     * Throws IllegalArgumentException with this message when the store was built without a token
     * store, which the constructor's null default allows.
     */
    internal fun requireSecureTokenStore(): SecurePlatformTokenStore {
        return requireNotNull(secureTokenStore) { "Keystore-backed token store is required" }
    }

    fun read(): SessionMirror? {
        // Null covers two cases: nothing has been stored, or the stored text fails to parse in
        // fromJson.
        return preferences.getString(MIRROR_KEY, null)?.let(serializer::fromJson)
    }

    fun save(value: SessionMirror) {
        val next = serializer.toJson(value)
        val current = preferences.getString(MIRROR_KEY, null)
        // Equality is checked on serialized text, so saving an equal mirror makes no edit. This
        // only works because toJson always emits the keys in the same order.
        if (current == next) return
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(MIRROR_KEY, next).apply()
    }

    fun clear() {
        preferences.edit().remove(MIRROR_KEY).apply()
    }

    /**
     * Keep the returned listener: SharedPreferences holds listeners weakly, and
     * unregisterChangeListener needs the same instance.
     */
    fun registerChangeListener(
        onChanged: () -> Unit,
    ): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == MIRROR_KEY) {
                    onChanged()
                }
            }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    fun unregisterChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?,
    ) {
        // A null listener is a no-op, so callers can pass a field that was never assigned.
        listener ?: return
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    class Serializer {
        private fun readNullableString(json: SimpleJsonObject, key: String): String? = json.string(key)

        /**
         * Session strings are JSON-quoted by simpleJsonString, and a null session passes null
         * through the ?.let. Timestamps go in as decimal text, e.g. 1500L becomes "1500".
         */
        fun toJson(value: SessionMirror): String =
            simpleJsonObject(
                "authSessionJson" to value.authSessionJson?.let(::simpleJsonString),
                "callSessionJson" to value.callSessionJson?.let(::simpleJsonString),
                "authUpdatedAtEpochMs" to value.authUpdatedAtEpochMs.toString(),
                "authLastOpenedAtEpochMs" to value.authLastOpenedAtEpochMs.toString(),
                "callUpdatedAtEpochMs" to value.callUpdatedAtEpochMs.toString(),
                "updatedAtEpochMs" to value.updatedAtEpochMs.toString(),
            )

        fun fromJson(raw: String): SessionMirror? {
            return try {
                val json = SimpleJsonObject.parse(raw)
                // Each timestamp missing from the stored JSON falls back to 0L.
                SessionMirror(
                    authSessionJson = readNullableString(json, "authSessionJson"),
                    callSessionJson = readNullableString(json, "callSessionJson"),
                    authUpdatedAtEpochMs = json.long("authUpdatedAtEpochMs", 0L),
                    authLastOpenedAtEpochMs = json.long("authLastOpenedAtEpochMs", 0L),
                    callUpdatedAtEpochMs = json.long("callUpdatedAtEpochMs", 0L),
                    updatedAtEpochMs = json.long("updatedAtEpochMs", 0L),
                )
            } catch (e: Exception) {
                // Any exception during parsing or field reads yields null, never a partly filled
                // mirror.
                null
            }
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val MIRROR_KEY = "session_mirror_v1"

        /**
         * Both the preferences and the token store are built from applicationContext, so the store
         * holds no Activity reference.
         */
        fun fromContext(context: android.content.Context): SessionMirrorStore {
            val preferences =
                context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    android.content.Context.MODE_PRIVATE,
                )
            return SessionMirrorStore(
                preferences = preferences,
                secureTokenStore = SecurePlatformTokenStore.fromContext(context.applicationContext),
            )
        }
    }
}
