/*
 * Persists an AppMirrorSnapshot as JSON in SharedPreferences, under one key per account. Reads and
 * saves resolve that key from an account id that is passed in, taken from the snapshot or supplied
 * by an injected reader. Without a usable id, read returns an empty snapshot and save writes
 * nothing. The nested Serializer maps every field to and from a flat JSON object and returns null
 * on any error, so a corrupt entry reads as empty. The companion builds the scoped keys and
 * creates a production instance whose account id comes from the stored session's auth JSON.
 */
package com.pelvania.mobile.mirror

import android.content.Context
import android.content.SharedPreferences

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.session.SessionMirrorStore

/**
 * accountIdReader defaults to returning null, so an instance built without it reads empty
 * snapshots and saves only snapshots that carry their own accountId.
 */
class AppMirrorStore(
    private val preferences: SharedPreferences,
    private val accountIdReader: () -> String? = { null },
    private val serializer: Serializer = Serializer(),
) {
    // Asks the reader for the account on every call, so a session change applies to the next read.
    fun read(): AppMirrorSnapshot = readForAccount(accountIdReader())

    internal fun readForAccount(accountId: String?): AppMirrorSnapshot {
        // A null, empty or whitespace id yields no key, and a default snapshot is returned without
        // touching preferences; the unscoped legacy entry is never read here.
        val key = scopedMirrorKey(accountId) ?: return AppMirrorSnapshot()
        val rawValue = preferences.getString(key, null) ?: return AppMirrorSnapshot()
        // Unparseable JSON comes back from the serializer as null and is treated like a missing
        // entry.
        return serializer.fromJson(rawValue)?.withoutStaleAgentPetId() ?: AppMirrorSnapshot()
    }

    fun save(value: AppMirrorSnapshot) {
        // A non-blank id in the snapshot takes precedence over the reader, so a snapshot for
        // account A is stored under A even while the reader reports B.
        val accountId = value.accountId.takeIf(String::isNotBlank) ?: accountIdReader()
        // With no id at all, the method returns before the edit, so the legacy entry also stays.
        val key = scopedMirrorKey(accountId) ?: return
        val valueToPersist = value.withoutStaleAgentPetId()
        // The legacy unscoped entry is dropped once an account-scoped copy is written.
        preferences.edit()
            .remove(MIRROR_KEY)
            .putString(key, serializer.toJson(valueToPersist))
            .apply()
    }

    fun clear() {
        val editor = preferences.edit()
        // Matches the bare key and any key that starts with the key plus a colon, e.g.
        // app_mirror_v1:abc, while an unrelated key such as app_mirror_v10 is kept.
        preferences.all.keys
            .filter { key -> key == MIRROR_KEY || key.startsWith("$MIRROR_KEY:") }
            .forEach(editor::remove)
        // All removals are committed together in one apply.
        editor.apply()
    }

    // Stays true until a save that resolves an account key removes the bare entry, or clear runs.
    fun hasLegacyUnscopedState(): Boolean = preferences.contains(MIRROR_KEY)

    class Serializer {
        fun toJson(value: AppMirrorSnapshot): String {
            // A blank id is passed as null, the same way as the other absent optional fields.
            val accountId = value.accountId.takeIf(String::isNotBlank)
            // Optional strings are quoted through simpleJsonString, while the boolean and both
            // timestamps are passed as their toString text, e.g. true or 0.
            return simpleJsonObject(
                "accountId" to accountId?.let(::simpleJsonString),
                "relationshipBound" to value.relationshipBound.toString(),
                "activeSpaceId" to value.activeSpaceId?.let(::simpleJsonString),
                "activeSpaceType" to value.activeSpaceType?.let(::simpleJsonString),
                "relationshipBoundAt" to value.relationshipBoundAt?.let(::simpleJsonString),
                "counterpartAccountId" to value.counterpartAccountId?.let(::simpleJsonString),
                "counterpartDisplayName" to value.counterpartDisplayName?.let(::simpleJsonString),
                "counterpartRemark" to value.counterpartRemark?.let(::simpleJsonString),
                "counterpartAvatarUrl" to value.counterpartAvatarUrl?.let(::simpleJsonString),
                "counterpartGender" to value.counterpartGender?.let(::simpleJsonString),
                "relationshipType" to value.relationshipType?.let(::simpleJsonString),
                "relationshipLabel" to value.relationshipLabel?.let(::simpleJsonString),
                "relationshipMode" to value.relationshipMode?.let(::simpleJsonString),
                "relationshipLifecycleEpoch" to value.relationshipLifecycleEpoch?.let(::simpleJsonString),
                "relationshipCapabilitySnapshotId" to value.relationshipCapabilitySnapshotId?.let(::simpleJsonString),
                "relationshipPetId" to value.relationshipPetId?.let(::simpleJsonString),
                "privatePetId" to value.privatePetId?.let(::simpleJsonString),
                "endedRelationshipSpaceId" to value.endedRelationshipSpaceId?.let(::simpleJsonString),
                "endedRelationshipEpoch" to value.endedRelationshipEpoch?.let(::simpleJsonString),
                "endedRelationshipAt" to value.endedRelationshipAt?.let(::simpleJsonString),
                "relationshipPendingJson" to value.relationshipPendingJson?.let(::simpleJsonString),
                "agentPetId" to value.agentPetId?.let(::simpleJsonString),
                "agentPetIdActiveSpaceId" to value.agentPetIdActiveSpaceId?.let(::simpleJsonString),
                "chatSyncedAtEpochMs" to value.chatSyncedAtEpochMs.toString(),
                "homeSyncedAtEpochMs" to value.homeSyncedAtEpochMs.toString(),
            )
        }

        // Any exception from parsing or from reading a field is caught and returned as null, so a
        // malformed entry can't make read throw.
        fun fromJson(raw: String): AppMirrorSnapshot? =
            try {
                val root = SimpleJsonObject.parse(raw)
                AppMirrorSnapshot(
                    accountId = root.string("accountId") ?: "",
                    relationshipBound = root.boolean("relationshipBound", false),
                    activeSpaceId = root.readNullableString("activeSpaceId"),
                    activeSpaceType = root.readNullableString("activeSpaceType"),
                    relationshipBoundAt = root.readNullableString("relationshipBoundAt"),
                    counterpartAccountId = root.readNullableString("counterpartAccountId"),
                    counterpartDisplayName = root.readNullableString("counterpartDisplayName"),
                    counterpartRemark = root.readNullableString("counterpartRemark"),
                    counterpartAvatarUrl = root.readNullableString("counterpartAvatarUrl"),
                    counterpartGender = root.readNullableString("counterpartGender"),
                    relationshipType = root.readNullableString("relationshipType"),
                    relationshipLabel = root.readNullableString("relationshipLabel"),
                    relationshipMode = root.readNullableString("relationshipMode"),
                    relationshipLifecycleEpoch = root.readNullableString("relationshipLifecycleEpoch"),
                    relationshipCapabilitySnapshotId = root.readNullableString("relationshipCapabilitySnapshotId"),
                    relationshipPetId = root.readNullableString("relationshipPetId"),
                    privatePetId = root.readNullableString("privatePetId"),
                    endedRelationshipSpaceId = root.readNullableString("endedRelationshipSpaceId"),
                    endedRelationshipEpoch = root.readNullableString("endedRelationshipEpoch"),
                    endedRelationshipAt = root.readNullableString("endedRelationshipAt"),
                    relationshipPendingJson = root.readNullableString("relationshipPendingJson"),
                    chatSyncedAtEpochMs = root.long("chatSyncedAtEpochMs", 0L),
                    homeSyncedAtEpochMs = root.long("homeSyncedAtEpochMs", 0L),
                    agentPetId = root.readNullableString("agentPetId"),
                    agentPetIdActiveSpaceId = root.readNullableString("agentPetIdActiveSpaceId"),
                )
            } catch (e: Exception) {
                null
            }

        // Every optional field is read through this one helper, so a change to how nullable
        // strings are read needs only one edit.
        private fun SimpleJsonObject.readNullableString(key: String): String? = string(key)
    }

    companion object {
        /**
         * Renaming either constant would strand any data already stored under the old name.
         */
        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val MIRROR_KEY = "app_mirror_v1"

        /**
         * Trims before building the key, e.g. " abc " gives app_mirror_v1:abc, while null or blank
         * gives null.
         */
        internal fun scopedMirrorKey(accountId: String?): String? =
            accountId
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { "$MIRROR_KEY:$it" }

        /**
         * Both stores are opened from the application context, so the returned store does not
         * capture the caller's Activity or Service.
         */
        fun fromContext(context: Context): AppMirrorStore =
            context.applicationContext.let { applicationContext ->
                val preferences = applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE,
                )
                val sessionMirrorStore = SessionMirrorStore.fromContext(applicationContext)
                AppMirrorStore(
                    preferences = preferences,
                    accountIdReader = { readAccountId(sessionMirrorStore) },
                )
            }

        /**
         * Returns null when there is no stored session or auth JSON, or when that JSON fails to
         * parse; runCatching keeps a malformed session from breaking mirror reads.
         */
        private fun readAccountId(sessionMirrorStore: SessionMirrorStore): String? =
            sessionMirrorStore.read()
                ?.authSessionJson
                ?.let { raw -> runCatching { SimpleJsonObject.parse(raw).string("accountId") }.getOrNull() }
    }
}
