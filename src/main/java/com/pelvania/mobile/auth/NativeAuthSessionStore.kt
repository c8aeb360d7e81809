/*
 * Persists a native auth session in two places: the full session goes to the secure token store,
 * and serialized metadata goes to the session mirror, whose authSessionJson field marks whether a
 * session exists. Reads need both copies. A missing, unreadable or unparsable secure copy clears
 * the mirror's auth metadata and returns null. Every public entry point runs inside one lock
 * shared by all instances, and the private Locked helpers assume the caller already holds it.
 * Construction first migrates a legacy mirror that kept raw tokens in its auth JSON.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.session.SessionMirror
import com.pelvania.mobile.session.SessionMirrorStore

class NativeAuthSessionStore(
    private val sessionMirrorStore: SessionMirrorStore,
    private val parser: NativeAuthResponseParser = NativeAuthResponseParser(),
    private val secureTokenStore: SecurePlatformTokenStore = sessionMirrorStore.requireSecureTokenStore(),
) {
    /**
     * Migration runs under the shared lock when the instance is built, before this instance serves
     * any read or write.
     */
    init {
        withExclusiveStoreAccess {
            migrateLegacyMirrorLocked()
        }
    }

    fun read(): NativeAuthSessionSnapshot? = withExclusiveStoreAccess { readLocked() }

    /**
     * The mirror's auth metadata only gates presence. The snapshot itself is parsed from the
     * secure copy, and that JSON must contain baseUrl; a copy without it throws and is treated as
     * corrupt.
     */
    private fun readLocked(): NativeAuthSessionSnapshot? {
        val mirror = sessionMirrorStore.read() ?: return null
        mirror.authSessionJson ?: return null
        // A throwing secure read and a null secure read are both treated as corruption. The auth
        // metadata is dropped, so later reads return null at the mirror check.
        val rawJson = try {
            secureTokenStore.readActiveSession()
        } catch (e: Exception) {
            clearCorruptSessionLocked()
            return null
        } ?: run {
            clearCorruptSessionLocked()
            return null
        }
        return try {
            val snapshot = parser.parseVerifiedSession(
                rawJson = rawJson,
                baseUrl = requireField(rawJson, "baseUrl"),
                fallbackPhoneNumber = "",
                currentSession = null,
            )
            // A stored productProfileStatus without an authoritative product profile in the
            // parsed snapshot is written back in the current storage format.
            val hasProfileSignal = runCatching {
                SimpleJsonObject.parse(rawJson).string("productProfileStatus")
            }.getOrNull()
                ?.isNotBlank() == true
            if (hasProfileSignal && !snapshot.hasAuthoritativePelvaniaProductProfile()) {
                // saveLocked is called directly because this thread already holds the store lock.
                saveLocked(snapshot)
            }
            snapshot
        } catch (e: Exception) {
            clearCorruptSessionLocked()
            null
        }
    }

    /**
     * Returns the first positive value among last-opened, auth-updated and overall-updated times.
     * For example, last-opened 0 and auth-updated 1700 yields 1700. Returns 0 when there is no
     * session metadata or all three values are non-positive.
     */
    fun readLastOpenedAtEpochMs(): Long = withExclusiveStoreAccess {
        val mirror = sessionMirrorStore.read()
        if (mirror?.authSessionJson == null) {
            0L
        } else {
            mirror.authLastOpenedAtEpochMs.takeIf { it > 0L }
                ?: mirror.authUpdatedAtEpochMs.takeIf { it > 0L }
                ?: mirror.updatedAtEpochMs.takeIf { it > 0L }
                ?: 0L
        }
    }

    /**
     * Does nothing without session metadata. Otherwise it sets only the last-opened and
     * overall-updated times, leaving authUpdatedAtEpochMs unchanged.
     */
    fun markCurrentSessionOpened(openedAtEpochMs: Long = System.currentTimeMillis()) {
        withExclusiveStoreAccess {
            val mirror = sessionMirrorStore.read() ?: return@withExclusiveStoreAccess
            mirror.authSessionJson ?: return@withExclusiveStoreAccess
            sessionMirrorStore.save(
                mirror.copy(
                    authLastOpenedAtEpochMs = openedAtEpochMs,
                    updatedAtEpochMs = openedAtEpochMs,
                ),
            )
        }
    }

    fun save(snapshot: NativeAuthSessionSnapshot) {
        withExclusiveStoreAccess {
            saveLocked(snapshot)
        }
    }

    /**
     * Writes only when expectedScope is non-null and both the incoming snapshot and the stored
     * session resolve to that same complete scope. Returns whether it wrote. The check and the
     * write share one lock hold, so no other store call can change the session in between.
     * readLocked may itself clear a corrupt session.
     */
    internal fun saveIfCurrentNativeSessionScope(
        expectedScope: NativeSessionScope?,
        snapshot: NativeAuthSessionSnapshot,
    ): Boolean = withExclusiveStoreAccess {
        if (
            expectedScope == null ||
            snapshot.completeNativeSessionScopeOrNull() != expectedScope ||
            readLocked()?.completeNativeSessionScopeOrNull() != expectedScope
        ) {
            return@withExclusiveStoreAccess false
        }
        saveLocked(snapshot)
        true
    }

    /**
     * The secure copy is rewritten on every call. The mirror write is skipped only when its
     * metadata already matches and it holds no call session, so an unchanged save does not move
     * timestamps. A changed write resets the call-session fields. It keeps the previous
     * last-opened time, or uses the current time on a first save.
     */
    private fun saveLocked(snapshot: NativeAuthSessionSnapshot) {
        val previousMirror = sessionMirrorStore.read()
        val previousAuthJson = parser.serializeSessionMetadata(snapshot)
        val timestamp = System.currentTimeMillis()
        // Write the recovery copy first.
        secureTokenStore.saveActiveSession(parser.serializeSessionForStorage(snapshot))
        if (
            previousMirror?.authSessionJson == previousAuthJson &&
            previousMirror.callSessionJson == null &&
            previousMirror.callUpdatedAtEpochMs == 0L
        ) {
            return
        }
        sessionMirrorStore.save(
            SessionMirror(
                authSessionJson = previousAuthJson,
                callSessionJson = null,
                authUpdatedAtEpochMs = timestamp,
                authLastOpenedAtEpochMs = previousMirror?.authLastOpenedAtEpochMs ?: timestamp,
                callUpdatedAtEpochMs = 0L,
                updatedAtEpochMs = timestamp,
            ),
        )
    }

    fun clear() {
        withExclusiveStoreAccess {
            clearLocked()
        }
    }

    /**
     * Clears the secure copy first, then nulls the auth metadata while keeping the other mirror
     * fields. With no mirror at all, the mirror store is cleared outright.
     */
    private fun clearLocked() {
        secureTokenStore.clearActiveSession()
        val mirror = sessionMirrorStore.read()
        if (mirror == null) {
            sessionMirrorStore.clear()
            return
        }
        val timestamp = System.currentTimeMillis()
        sessionMirrorStore.save(
            mirror.copy(
                authSessionJson = null,
                authUpdatedAtEpochMs = timestamp,
                updatedAtEpochMs = timestamp,
            ),
        )
    }

    /**
     * readLocked runs before clearing so its side effects take place, such as dropping a corrupt
     * copy or rewriting profile status. Its return value is not used.
     */
    fun clearUnlessDebugSession() {
        withExclusiveStoreAccess {
            readLocked()
            clearLocked()
        }
    }

    private fun requireField(rawJson: String, key: String): String {
        return SimpleJsonObject.parse(rawJson).requiredString(key)
    }

    /**
     * Acts only when the auth JSON parses and has any of accessToken, refreshToken or
     * sessionToken. JSON that fails to parse leaves rawObject null, and the method returns here.
     */
    private fun migrateLegacyMirrorLocked() {
        val mirror = sessionMirrorStore.read() ?: return
        val rawJson = mirror.authSessionJson ?: return
        val rawObject = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull()
        if (
            rawObject?.string("accessToken") == null &&
            rawObject?.string("refreshToken") == null &&
            rawObject?.string("sessionToken") == null
        ) {
            return
        }
        // Only platform_native_account metadata with no refresh token under either key is
        // re-parsed and split into a secure copy plus metadata.
        val isRollbackMetadata = rawObject != null &&
            rawObject.string("authProvider") == "platform_native_account" &&
            !rawObject.has("refreshToken") &&
            !rawObject.has("refresh_token")
        if (isRollbackMetadata) {
            runCatching {
                val snapshot = parser.parseVerifiedSession(
                    rawJson = rawJson,
                    baseUrl = requireField(rawJson, "baseUrl"),
                    fallbackPhoneNumber = "",
                    currentSession = null,
                )
                secureTokenStore.saveActiveSession(parser.serializeSessionForStorage(snapshot))
                sessionMirrorStore.save(
                    mirror.copy(authSessionJson = parser.serializeSessionMetadata(snapshot)),
                )
            }.onFailure {
                // Fail closed for malformed pairings. The recovery copy is cleared before metadata.
                clearCorruptSessionLocked()
            }
            return
        }
        // Any other legacy mirror holding raw tokens is discarded.
        clearCorruptSessionLocked()
    }

    /**
     * A failure while clearing the secure copy is ignored, so the auth metadata is still removed.
     * Unlike clearLocked, no timestamps change.
     */
    private fun clearCorruptSessionLocked() {
        runCatching { secureTokenStore.clearActiveSession() }
        val mirror = sessionMirrorStore.read()
        if (mirror == null) {
            sessionMirrorStore.clear()
        } else {
            sessionMirrorStore.save(mirror.copy(authSessionJson = null))
        }
    }

    companion object {
        // Shared by every store instance to serialize reads and writes.
        private val NATIVE_SESSION_STORE_LOCK = Any()

        // Runs the block while holding the store-wide lock.
        internal fun <T> withExclusiveStoreAccess(block: () -> T): T = synchronized(NATIVE_SESSION_STORE_LOCK) {
            block()
        }
    }
}
