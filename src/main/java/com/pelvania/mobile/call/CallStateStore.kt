/*
 * Stores a single NativeCallState as a JSON string in SharedPreferences. It also stores a separate
 * auth-session generation value that ties the saved state to one signed-in session. Callers read
 * and write through CallStateStore, which hands encoding and decoding to the nested Serializer.
 * Change listeners report only writes to the state key. Writes come in an apply form that queues
 * the disk write and a commit form that blocks and returns whether it succeeded. Clearing always
 * removes both keys together.
 */
package com.pelvania.mobile.call

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

class CallStateStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer()
) {
    /**
     * Returns null both when nothing is stored and when the stored text fails to decode, because
     * fromJson turns every parse error into null.
     */
    fun read(): NativeCallState? = preferences.getString(STATE_KEY, null)?.let(serializer::fromJson)

    fun save(value: NativeCallState) {
        preferences.edit()
            .putString(STATE_KEY, serializer.toJson(value))
            .apply()
    }

    /**
     * Same write as save but through commit, so it blocks until the write finishes and returns
     * false if it failed.
     */
    fun saveDurably(value: NativeCallState): Boolean =
        preferences.edit()
            .putString(STATE_KEY, serializer.toJson(value))
            .commit()

    /**
     * Removes the generation binding together with the state, so isAuthSessionCompatible stays
     * false for every session until bindAuthSessionGeneration runs again.
     */
    fun clear() {
        preferences.edit()
            .remove(STATE_KEY)
            .remove(AUTH_SESSION_GENERATION_KEY)
            .apply()
    }

    fun clearDurably(): Boolean =
        preferences.edit()
            .remove(STATE_KEY)
            .remove(AUTH_SESSION_GENERATION_KEY)
            .commit()

    /**
     * A missing or whitespace-only entry reads as null, and any other value comes back trimmed.
     */
    fun authSessionGeneration(): String? =
        preferences.getString(AUTH_SESSION_GENERATION_KEY, null)
            ?.trim()
            ?.takeIf(String::isNotEmpty)

    /**
     * Both sides are trimmed, so a stored "abc" matches " abc ". A null or blank id is never
     * compatible, even when nothing is bound.
     */
    fun isAuthSessionCompatible(sessionId: String?): Boolean {
        val normalized = sessionId?.trim()?.takeIf(String::isNotEmpty) ?: return false
        return authSessionGeneration() == normalized
    }

    /**
     * A null or blank id returns false and leaves the stored binding as it was. Otherwise the
     * trimmed id replaces any earlier binding, and the result is commit's success flag.
     */
    fun bindAuthSessionGeneration(sessionId: String?): Boolean {
        val normalized = sessionId?.trim()?.takeIf(String::isNotEmpty) ?: return false
        return preferences.edit()
            .putString(AUTH_SESSION_GENERATION_KEY, normalized)
            .commit()
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep the
     * returned listener for as long as it wants callbacks and later pass it to
     * unregisterChangeListener. Writes that touch only the generation key do not call onChanged.
     */
    fun registerChangeListener(onChanged: () -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == STATE_KEY) {
                onChanged()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    /**
     * A null listener is ignored, so callers can pass a field that was never set.
     */
    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        if (listener == null) return
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    class Serializer {
        private fun readNullableString(json: SimpleJsonObject, key: String): String? = json.string(key)

        /**
         * Each nullable text field is passed as a JSON string or as null, and status is always
         * present. Numbers and booleans are passed as their toString text.
         */
        fun toJson(value: NativeCallState): String =
            simpleJsonObject(
                "callSessionId" to value.callSessionId?.let(::simpleJsonString),
                "coReadingSessionId" to value.coReadingSessionId?.let(::simpleJsonString),
                "mediaMode" to value.mediaMode?.let(::simpleJsonString),
                "accountId" to value.accountId?.let(::simpleJsonString),
                "spaceId" to value.spaceId?.let(::simpleJsonString),
                "authSessionId" to value.authSessionId?.let(::simpleJsonString),
                "authScopeFingerprint" to value.authScopeFingerprint?.let(::simpleJsonString),
                "nativeCallAttemptId" to value.nativeCallAttemptId?.let(::simpleJsonString),
                "privacyMode" to value.privacyMode?.let(::simpleJsonString),
                "notificationPolicy" to value.notificationPolicy?.let(::simpleJsonString),
                "actionNonce" to value.actionNonce?.let(::simpleJsonString),
                "canonicalVersion" to value.canonicalVersion.toString(),
                "actionDeadlineEpochMs" to value.actionDeadlineEpochMs.toString(),
                "status" to simpleJsonString(value.status),
                "microphoneEnabled" to value.microphoneEnabled.toString(),
                "cameraEnabled" to value.cameraEnabled.toString(),
                "speakerEnabled" to value.speakerEnabled.toString(),
                "updatedAtEpochMs" to value.updatedAtEpochMs.toString(),
                "incomingPresentedAtEpochMs" to value.incomingPresentedAtEpochMs.toString(),
                "joinedAtEpochMs" to value.joinedAtEpochMs.toString(),
                "counterpartConnectedAtEpochMs" to value.counterpartConnectedAtEpochMs.toString()
            )

        /**
         * Missing keys fall back to defaults: status IDLE, microphone on, camera and speaker off,
         * and timestamps 0. A negative canonicalVersion such as -5 becomes 0. Any exception during
         * parsing or construction returns null instead of propagating.
         */
        fun fromJson(raw: String): NativeCallState? = try {
            val json = SimpleJsonObject.parse(raw)
            NativeCallState(
                callSessionId = readNullableString(json, "callSessionId"),
                coReadingSessionId = readNullableString(json, "coReadingSessionId"),
                mediaMode = readNullableString(json, "mediaMode"),
                status = json.string("status") ?: CallStatus.IDLE,
                microphoneEnabled = json.boolean("microphoneEnabled", true),
                cameraEnabled = json.boolean("cameraEnabled", false),
                speakerEnabled = json.boolean("speakerEnabled", false),
                updatedAtEpochMs = json.long("updatedAtEpochMs", 0L),
                incomingPresentedAtEpochMs = json.long("incomingPresentedAtEpochMs", 0L),
                joinedAtEpochMs = json.long("joinedAtEpochMs", 0L),
                counterpartConnectedAtEpochMs = json.long("counterpartConnectedAtEpochMs", 0L),
                accountId = readNullableString(json, "accountId"),
                spaceId = readNullableString(json, "spaceId"),
                authSessionId = readNullableString(json, "authSessionId"),
                nativeCallAttemptId = readNullableString(json, "nativeCallAttemptId"),
                privacyMode = readNullableString(json, "privacyMode"),
                notificationPolicy = readNullableString(json, "notificationPolicy"),
                actionNonce = readNullableString(json, "actionNonce"),
                canonicalVersion = json.long("canonicalVersion", 0L).takeIf { it > 0L } ?: 0L,
                actionDeadlineEpochMs = json.long("actionDeadlineEpochMs", 0L),
                authScopeFingerprint = readNullableString(json, "authScopeFingerprint")
            )
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val STATE_KEY = "native_call_state_v1"
        private const val AUTH_SESSION_GENERATION_KEY = "native_call_auth_session_generation_v1"

        /**
         * Uses the application context, so the store does not keep a reference to the Activity or
         * Service passed in; the file is opened with MODE_PRIVATE.
         */
        fun fromContext(context: Context): CallStateStore =
            CallStateStore(
                context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            )
    }
}
