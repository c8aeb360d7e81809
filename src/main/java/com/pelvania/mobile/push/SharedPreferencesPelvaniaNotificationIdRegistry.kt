/*
 * Assigns each trimmed, non-blank identity string a stable Android notification id and stores the
 * mapping in SharedPreferences, so the same identity gets the same id after a restart. The
 * constructor calls restore, which loads stored entries into two in-memory maps and sets the
 * next-id cursor. idFor then returns a known id or allocates the next free one. All map and cursor
 * access happens under one lock.
 */
package com.pelvania.mobile.push

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesPelvaniaNotificationIdRegistry(
    private val preferences: SharedPreferences,
) : PelvaniaNotificationIdRegistry {
    /**
     * Guards both maps and nextId; allocate is only reached from idFor while this lock is held.
     */
    private val lock = Any()
    /**
     * Kept as the exact inverse of idToIdentity, so each identity has one id and each id has one
     * identity.
     */
    private val identityToId = mutableMapOf<String, Int>()
    private val idToIdentity = mutableMapOf<Int, String>()
    private var nextId = MIN_NOTIFICATION_ID

    init {
        restore()
    }

    override fun idFor(identity: String): Int =
        synchronized(lock) {
            val normalized = normalize(identity)
            identityToId[normalized] ?: allocate(normalized)
        }

    override fun find(identity: String): Int? =
        synchronized(lock) { identityToId[normalize(identity)] }

    /**
     * The entry and the advanced cursor are committed synchronously before memory changes, so a
     * failed commit throws and leaves the maps untouched. For example, with nextId 200_000 free,
     * it returns 200_000, stores the key prefix plus "200000", and sets the cursor to 200_001.
     */
    private fun allocate(identity: String): Int {
        val notificationId = nextFreeId()
        val updatedNextId = notificationId.nextCandidate()
        val saved = preferences
            .edit()
            .putString(storageKey(notificationId), identity)
            .putInt(NEXT_ID_KEY, updatedNextId)
            .commit()
        if (!saved) {
            error("Android notification id registry could not be persisted")
        }
        identityToId[identity] = notificationId
        idToIdentity[notificationId] = identity
        nextId = updatedNextId
        return notificationId
    }

    // Rebuilds the in-memory maps from stored entries; on conflicts the lowest id wins.
    private fun restore() {
        synchronized(lock) {
            preferences.all
                .mapNotNull { (rawKey, rawValue) ->
                    val notificationId = rawKey.removePrefix(KEY_PREFIX).toIntOrNull()
                    val identity = rawValue as? String
                    if (
                        rawKey.startsWith(KEY_PREFIX) &&
                        notificationId != null &&
                        !identity.isNullOrBlank()
                    ) {
                        // Trimmed the same way as normalize so lookups after restore match live
                        // lookups.
                        notificationId to identity.trim()
                    } else {
                        null
                    }
                }
                .sortedBy(Pair<Int, String>::first)
                .forEach { (notificationId, identity) ->
                    if (
                        notificationId !in idToIdentity &&
                        identity !in identityToId
                    ) {
                        idToIdentity[notificationId] = identity
                        identityToId[identity] = notificationId
                    }
                }
            // The stored cursor is clamped into range and then moved past ids already taken; for
            // example, a stored 5 becomes 200_000.
            nextId = nextFreeIdOrStart(
                preferences
                    .getInt(NEXT_ID_KEY, MIN_NOTIFICATION_ID)
                    .coerceIn(MIN_NOTIFICATION_ID, MAX_NOTIFICATION_ID),
            )
        }
    }

    private fun nextFreeId(): Int {
        var candidate = nextId
        // The bound is the size of the id range, so each id is tried at most once, with
        // wrap-around. The error is reached only when every id is taken.
        repeat((MAX_NOTIFICATION_ID - MIN_NOTIFICATION_ID).toInt() + 1) {
            if (candidate !in idToIdentity) {
                return candidate
            }
            candidate = candidate.nextCandidate()
        }
        error("Android notification id registry is exhausted")
    }

    /**
     * Same scan as nextFreeId but from an explicit start, because restore runs before nextId holds
     * its restored value.
     */
    private fun nextFreeIdOrStart(start: Int): Int {
        var candidate = start
        repeat((MAX_NOTIFICATION_ID - MIN_NOTIFICATION_ID).toInt() + 1) {
            if (candidate !in idToIdentity) {
                return candidate
            }
            candidate = candidate.nextCandidate()
        }
        error("Android notification id registry is exhausted")
    }

    companion object {
        private const val MIN_NOTIFICATION_ID = 200_000
        private const val MAX_NOTIFICATION_ID = 2_000_000_000

        private const val KEY_PREFIX = "pelvania_notification_id_registry:"
        private const val NEXT_ID_KEY = "pelvania_notification_id_registry:next"

        fun fromContext(context: Context): SharedPreferencesPelvaniaNotificationIdRegistry =
            SharedPreferencesPelvaniaNotificationIdRegistry(
                context.applicationContext.getSharedPreferences(
                    "pelvania_notification_id_registry",
                    Context.MODE_PRIVATE,
                ),
            )

        /**
         * A blank identity fails require with IllegalArgumentException, so neither idFor nor find
         * accepts it.
         */
        private fun normalize(identity: String): String =
            identity.trim().also { normalized ->
                require(normalized.isNotEmpty()) { "notification identity is required" }
            }

        private fun storageKey(notificationId: Int): String = KEY_PREFIX + notificationId

        // Wraps around to the minimum id after the maximum.
        private fun Int.nextCandidate(): Int =
            if (this >= MAX_NOTIFICATION_ID) MIN_NOTIFICATION_ID else this + 1
    }
}
