/*
 * Keeps at most one pending session revocation, split across two stores. The secure token store
 * holds the full serialized record, and SharedPreferences hold only a timestamp marker under one
 * key. read first migrates an older layout that kept the session in preferences. It then treats
 * the marker as the presence flag and loads the body from the secure store. A record that cannot
 * be loaded or parsed wipes both stores. Serializer wraps the parser's session JSON together with
 * the timestamp.
 */
package com.pelvania.mobile.auth

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

class PendingSessionRevokeStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer(),
    private val secureTokenStore: SecurePlatformTokenStore,
) {
    fun read(): PendingSessionRevokeRecord? {
        migrateLegacyRecord()
        // The marker alone decides presence, so a secure copy without a marker reads as null.
        if (!preferences.contains(REVOKE_KEY)) {
            return null
        }
        // A throwing secure read is handled the same as a missing body.
        val raw = try {
            secureTokenStore.readPendingRevoke()
        } catch (_: Exception) {
            null
        }
        val record = raw?.let(serializer::fromJson)
        // Clearing a missing or unparsable record means later reads return null at once instead of
        // failing again.
        if (record == null) {
            clear()
        }
        return record
    }

    fun save(session: NativeAuthSessionSnapshot, recordedAtEpochMs: Long = System.currentTimeMillis()) {
        val record = PendingSessionRevokeRecord(session = session, recordedAtEpochMs = recordedAtEpochMs)
        // The secure copy is written before the marker, so an exception here leaves no marker and
        // reaches the caller.
        secureTokenStore.savePendingRevoke(serializer.toJson(record))
        preferences.edit()
            .putString(
                REVOKE_KEY,
                simpleJsonObject("recordedAtEpochMs" to recordedAtEpochMs.toString())
            )
            .apply()
    }

    fun clear() {
        // Failures in the secure store are ignored so the preference marker is still removed.
        runCatching { secureTokenStore.clearPendingRevoke() }
        preferences.edit().remove(REVOKE_KEY).apply()
    }

    // Moves a record that still keeps its session in plain preferences into the secure store.
    private fun migrateLegacyRecord() {
        val legacyRaw = preferences.getString(REVOKE_KEY, null) ?: return
        // A migrated marker has no sessionJson, so this check tells the legacy layout apart;
        // unparsable text counts as not legacy.
        val hasLegacySession = runCatching {
            !SimpleJsonObject.parse(legacyRaw).string("sessionJson").isNullOrBlank()
        }.getOrDefault(false)
        if (!hasLegacySession) {
            return
        }
        val record = serializer.fromJson(legacyRaw)
        // A legacy entry whose session cannot be rebuilt is dropped instead of being kept.
        if (record == null) {
            clear()
            return
        }
        runCatching {
            secureTokenStore.savePendingRevoke(serializer.toJson(record))
            preferences.edit()
                .putString(
                    REVOKE_KEY,
                    simpleJsonObject("recordedAtEpochMs" to record.recordedAtEpochMs.toString())
                )
                .apply()
        }.onFailure {
            // If the move fails, both stores are cleared, so the session does not stay in plain
            // preferences.
            clear()
        }
    }

    class Serializer(
        private val parser: NativeAuthResponseParser = NativeAuthResponseParser(),
    ) {
        fun toJson(value: PendingSessionRevokeRecord): String {
            return simpleJsonObject(
                "sessionJson" to simpleJsonString(parser.serializeSessionForStorage(value.session)),
                "recordedAtEpochMs" to value.recordedAtEpochMs.toString()
            )
        }

        fun fromJson(raw: String): PendingSessionRevokeRecord? {
            return try {
                val obj = SimpleJsonObject.parse(raw)
                // A missing or blank sessionJson yields null, the same result as a parse error.
                val sessionJson = obj.string("sessionJson")?.trim().orEmpty()
                if (sessionJson.isEmpty()) {
                    return null
                }
                // baseUrl comes from inside the embedded session JSON. The session is parsed with
                // an empty fallback phone number and no current session.
                PendingSessionRevokeRecord(
                    session = parser.parseVerifiedSession(
                        rawJson = sessionJson,
                        baseUrl = requireField(sessionJson, "baseUrl"),
                        fallbackPhoneNumber = "",
                        currentSession = null,
                    ),
                    recordedAtEpochMs = obj.long_("recordedAtEpochMs", 0L)
                )
            } catch (_: Exception) {
                // Any exception from parsing becomes null, which makes read clear the stored data.
                null
            }
        }

        private fun requireField(rawJson: String, key: String): String {
            return SimpleJsonObject.parse(rawJson).requiredString(key)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val REVOKE_KEY = "pending_auth_session_revoke_v1"

        fun fromContext(context: Context): PendingSessionRevokeStore {
            // The application context is used so the store never keeps a reference to a
            // shorter-lived context.
            val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val secureTokenStore = SecurePlatformTokenStore.fromContext(context.applicationContext)
            return PendingSessionRevokeStore(
                preferences = preferences,
                secureTokenStore = secureTokenStore,
            )
        }
    }
}
