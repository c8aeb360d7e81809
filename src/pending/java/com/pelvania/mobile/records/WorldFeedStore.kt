package com.pelvania.mobile.records

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class WorldFeedStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer()
) {
    /**
     * Returns null only when neither part parses. A malformed stored value counts as absent, and
     * the lazy sequence reads the legacy key only when the current one is missing or unparseable.
     */
    fun read(identityKey: String): WorldStoredState? {
        // The current UI state key wins; the legacy key is only a fallback.
        val uiState = sequenceOf(
            keyForUiState(identityKey),
            legacyUiStateKeyFor(identityKey)
        )
            .mapNotNull { key -> preferences.getString(key, null) }
            .mapNotNull(serializer::uiStateFromJson)
            .firstOrNull()
        val snapshot = preferences.getString(keyForSnapshot(identityKey), null)?.let(serializer::snapshotFromJson)
        return if (uiState == null && snapshot == null) {
            null
        } else {
            WorldStoredState(uiState = uiState, snapshot = snapshot)
        }
    }

    /**
     * Removing the legacy key in the same edit stops read from falling back to stale state later.
     */
    fun saveUiState(identityKey: String, state: WorldPersistedState) {
        preferences.edit()
            .putString(keyForUiState(identityKey), serializer.uiStateToJson(state))
            .remove(legacyUiStateKeyFor(identityKey))
            .apply()
    }

    /**
     * Entries are written in full, but snapshotFromJson keeps only the first 24.
     */
    fun saveCachedSnapshot(identityKey: String, snapshot: WorldCachedSnapshot) {
        preferences.edit()
            .putString(keyForSnapshot(identityKey), serializer.snapshotToJson(snapshot))
            .apply()
    }

    /**
     * The legacy key is removed too, so no old state can resurface on the next read.
     */
    fun clear(identityKey: String) {
        preferences.edit()
            .remove(keyForUiState(identityKey))
            .remove(legacyUiStateKeyFor(identityKey))
            .remove(keyForSnapshot(identityKey))
            .apply()
    }

    class Serializer {
        fun uiStateToJson(state: WorldPersistedState): String {
            return JSONObject()
                .put("selectedActors", toJsonArray(state.selectedActors) { it.name })
                .put("selectedSources", toJsonArray(state.selectedSources) { it.name })
                .put("expandedEntryId", state.expandedEntryId ?: JSONObject.NULL)
                .put("composerOpen", state.composerOpen)
                .put("composerDraft", state.composerDraft.toJson())
                .put("filtersExpanded", state.filtersExpanded)
                .toString()
        }

        /**
         * Filter names match enum names exactly after trimming. Missing booleans become false and
         * a missing draft becomes an empty one. Any parse failure returns null rather than
         * throwing.
         */
        fun uiStateFromJson(raw: String): WorldPersistedState? {
            return try {
                val root = JSONObject(raw)
                WorldPersistedState(
                    selectedActors = root.optJSONArray("selectedActors")
                        .toEnumSet(WorldActorFilter.ALL) { name ->
                            WorldActorFilter.values().firstOrNull { it.name == name.trim() }
                        },
                    selectedSources = root.optJSONArray("selectedSources")
                        .toEnumSet(WorldSourceFilter.ALL) { name ->
                            WorldSourceFilter.values().firstOrNull { it.name == name.trim() }
                        },
                    expandedEntryId = root.optNullableString("expandedEntryId"),
                    composerOpen = root.optBoolean("composerOpen", false),
                    composerDraft = root.optJSONObject("composerDraft")?.toComposerDraft() ?: WorldComposerDraft()
                    ,
                    filtersExpanded = root.optBoolean("filtersExpanded", false)
                )
            } catch (_: Exception) {
                null
            }
        }

        fun snapshotToJson(snapshot: WorldCachedSnapshot): String {
            return JSONObject()
                .put("summary", snapshot.summary?.toJson() ?: JSONObject.NULL)
                .put("entries", toJsonArray(snapshot.entries) { it.toJson() })
                .put("coverImageUrl", snapshot.coverImageUrl ?: JSONObject.NULL)
                .toString()
        }

        fun snapshotFromJson(raw: String): WorldCachedSnapshot? {
            return try {
                val root = JSONObject(raw)
                WorldCachedSnapshot(
                    summary = root.optJSONObject("summary")?.toWorldSummary(),
                    entries = root.optJSONArray("entries").toObjectList { it.toWorldEntry() }.take(24),
                    coverImageUrl = root.optNullableString("coverImageUrl")
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_world"
        private const val UI_STATE_KEY_PREFIX = "world_ui_state_v3_"
        private const val LEGACY_UI_STATE_KEY_PREFIX = "world_state_v2_"
        private const val SNAPSHOT_KEY_PREFIX = "world_snapshot_v1_"

        fun fromContext(context: Context): WorldFeedStore {
            return WorldFeedStore(
                preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            )
        }

        /**
         * The identity is trimmed and blank maps to "anonymous", so " u1 " gives
         * "world_ui_state_v3_u1" and "" shares the anonymous key.
         */
        private fun keyForUiState(identityKey: String): String {
            return "$UI_STATE_KEY_PREFIX${identityKey.trim().ifBlank { "anonymous" }}"
        }

        private fun legacyUiStateKeyFor(identityKey: String): String {
            return "$LEGACY_UI_STATE_KEY_PREFIX${identityKey.trim().ifBlank { "anonymous" }}"
        }

        private fun keyForSnapshot(identityKey: String): String {
            return "$SNAPSHOT_KEY_PREFIX${identityKey.trim().ifBlank { "anonymous" }}"
        }
    }
}
