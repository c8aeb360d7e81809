/*
 * Stores each identity's world feed UI state and a cached feed snapshot as JSON strings in
 * SharedPreferences, and rebuilds a WorldUiState from them. WorldFeedStore derives three keys per
 * identity from fixed prefixes, and its nested Serializer turns state to and from JSON using the
 * extension functions below, returning null instead of throwing when parsing fails.
 * toPersistedState and toCachedSnapshot produce what the save calls take. restoreWorldUiState
 * merges what read returns into a base state, sanitizing filters and collapsing an expanded entry
 * the restored filters hide. Decoding is lenient: missing fields and unknown enum names fall back
 * to defaults instead of failing.
 */
package com.pelvania.mobile.records

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every write goes through edit().apply(), so it reaches the in-memory preferences at once and is
 * written to disk asynchronously. A read right after a save therefore sees the new value. The
 * serializer can be injected and defaults to a fresh Serializer.
 */
class WorldFeedStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer()
) {
    /**
     * Returns null only when neither the UI state nor the snapshot decodes; otherwise either part
     * may be null on its own. The sequence is lazy and parse failures are dropped by mapNotNull,
     * so a corrupt value under the current key falls through to the legacy key just like a missing
     * one.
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
        // The snapshot has a single key and no legacy fallback; a value that fails to parse reads
        // as null.
        val snapshot = preferences.getString(keyForSnapshot(identityKey), null)?.let(serializer::snapshotFromJson)
        return if (uiState == null && snapshot == null) {
            null
        } else {
            WorldStoredState(uiState = uiState, cachedSnapshot = snapshot)
        }
    }

    /**
     * Writing the current key and removing the legacy key in one editor moves the identity off the
     * older format, so a later read cannot fall back to stale legacy state.
     */
    fun saveUiState(identityKey: String, state: WorldPersistedState) {
        preferences.edit()
            .putString(keyForUiState(identityKey), serializer.uiStateToJson(state))
            .remove(legacyUiStateKeyFor(identityKey))
            .apply()
    }

    /**
     * Overwrites only the snapshot and leaves UI state alone; the entry cap is applied by
     * toCachedSnapshot before saving and again by snapshotFromJson on decode.
     */
    fun saveCachedSnapshot(identityKey: String, snapshot: WorldCachedSnapshot) {
        preferences.edit()
            .putString(keyForSnapshot(identityKey), serializer.snapshotToJson(snapshot))
            .apply()
    }

    /**
     * Removes the current, legacy and snapshot keys in one editor, so read returns null for this
     * identity afterwards.
     */
    fun clear(identityKey: String) {
        preferences.edit()
            .remove(keyForUiState(identityKey))
            .remove(legacyUiStateKeyFor(identityKey))
            .remove(keyForSnapshot(identityKey))
            .apply()
    }

    /**
     * Field names written here must match the ones read back. Nullable fields are written as
     * JSONObject.NULL so the key is present, and Android's optString renders that as the text
     * "null", which optNullableString turns back into null.
     */
    class Serializer {
        /**
         * Filters are stored by enum name. When they are read back, names that no longer match a
         * constant are skipped, and a set with no matches falls back to ALL.
         */
        fun uiStateToJson(state: WorldPersistedState): String {
            return JSONObject()
                .put("selectedActors", state.selectedActors.toJsonArray() { it.name })
                .put("selectedSources", state.selectedSources.toJsonArray() { it.name })
                .put("expandedEntryId", state.expandedEntryId ?: JSONObject.NULL)
                .put("composerOpen", state.composerOpen)
                .put("composerDraft", state.composerDraft.toJson())
                .put("filtersExpanded", state.filtersExpanded)
                .toString()
        }

        /**
         * Enum names are trimmed before matching. Any exception, such as malformed JSON, makes the
         * whole result null rather than a partly filled state, and read then tries the next key.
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

        /**
         * A missing summary or cover URL is written as JSON null, so both keys are always present
         * in the stored object.
         */
        fun snapshotToJson(snapshot: WorldCachedSnapshot): String {
            return JSONObject()
                .put("summary", snapshot.summary?.toJson() ?: JSONObject.NULL)
                .put("entries", snapshot.entries.toJsonArray() { it.toJson() })
                .put("coverImageUrl", snapshot.coverImageUrl ?: JSONObject.NULL)
                .toString()
        }

        /**
         * Array elements that are not JSON objects are skipped, a missing entries array gives an
         * empty list, and at most 24 entries are kept, the same count as WORLD_CACHED_ENTRY_LIMIT.
         */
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

    /**
     * Each key is a prefix plus the trimmed identity. For example, " abc " maps to
     * "world_ui_state_v3_abc", and every blank identity shares the suffix "anonymous".
     */
    companion object {
        private const val PREFERENCES_NAME = "pelvania_mobile_world"
        private const val UI_STATE_KEY_PREFIX = "world_ui_state_v3_"
        private const val LEGACY_UI_STATE_KEY_PREFIX = "world_state_v2_"
        private const val SNAPSHOT_KEY_PREFIX = "world_snapshot_v1_"

        /**
         * Uses the application context, so the store does not hold the caller's context. The
         * preferences file is opened in MODE_PRIVATE.
         */
        fun fromContext(context: Context): WorldFeedStore {
            return WorldFeedStore(
                preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            )
        }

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

/**
 * Cap on entries in a cached snapshot; snapshotFromJson applies the same count as a literal 24.
 */
private const val WORLD_CACHED_ENTRY_LIMIT = 24

/**
 * filtersExpanded comes from the caller because it is not read from WorldUiState here. The filter
 * sets are passed through unchanged and are only sanitized on restore.
 */
internal fun WorldUiState.toPersistedState(filtersExpanded: Boolean): WorldPersistedState {
    return WorldPersistedState(
        selectedActors = selectedActors,
        selectedSources = selectedSources,
        expandedEntryId = expandedEntryId,
        composerOpen = composerOpen,
        composerDraft = composerDraft,
        filtersExpanded = filtersExpanded,
    )
}

/**
 * Keeps the first 24 entries in their current order. Filters, the draft and other UI choices
 * belong to the persisted state, not the snapshot.
 */
internal fun WorldUiState.toCachedSnapshot(): WorldCachedSnapshot {
    return WorldCachedSnapshot(
        summary = summary,
        entries = entries.take(WORLD_CACHED_ENTRY_LIMIT),
        coverImageUrl = coverImageUrl,
    )
}

/**
 * Works in two steps: it optionally overlays cached feed content, then always applies the
 * persisted UI choices. When preferCachedSnapshot is false or no snapshot is given, baseState's
 * feed content is kept and only UI fields change.
 */
internal fun restoreWorldUiState(
    baseState: WorldUiState,
    persistedState: WorldPersistedState,
    cachedSnapshot: WorldCachedSnapshot? = null,
    preferCachedSnapshot: Boolean = false,
): WorldUiState {
    // Cached entries replace the base entries outright, even when the cached list is empty. A null
    // cached summary or cover URL keeps the base value.
    val nextState = if (preferCachedSnapshot && cachedSnapshot != null) {
        baseState.copy(
            summary = cachedSnapshot.summary ?: baseState.summary,
            entries = cachedSnapshot.entries,
            coverImageUrl = cachedSnapshot.coverImageUrl ?: baseState.coverImageUrl,
        )
    } else {
        // The persisted fields are applied on top of whichever branch was chosen, so the UI
        // choices never come from the snapshot.
        baseState
    }.copy(
        selectedActors = sanitizeActorFilters(persistedState.selectedActors),
        selectedSources = sanitizeSourceFilters(persistedState.selectedSources),
        expandedEntryId = persistedState.expandedEntryId,
        composerOpen = persistedState.composerOpen,
        composerDraft = persistedState.composerDraft,
    )

    // Collapse the expanded entry when it is no longer visible under the restored filters.
    val visibleIds = nextState.visibleEntries().mapTo(linkedSetOf()) { it.id }
    // This check runs after the filters are applied. For example, a restored expandedEntryId of
    // "e7" becomes null when no entry from visibleEntries() has the id "e7", whether the filters
    // hide it or the entry is gone.
    return if (nextState.expandedEntryId != null && nextState.expandedEntryId !in visibleIds) {
        nextState.copy(expandedEntryId = null)
    } else {
        nextState
    }
}

/**
 * ALL is exclusive, and the result is never empty. {ALL, X} collapses to {ALL}, an empty set
 * becomes {ALL}, and any other set is returned as given.
 */
private fun sanitizeActorFilters(filters: Set<WorldActorFilter>): Set<WorldActorFilter> {
    return when {
        filters.isEmpty() -> setOf(WorldActorFilter.ALL)
        WorldActorFilter.ALL in filters -> setOf(WorldActorFilter.ALL)
        else -> filters
    }
}

/**
 * Sources outside WorldVisibleSourceFilters are dropped first. If none remain, the result falls
 * back to ALL rather than an empty filter. linkedSetOf keeps the caller's order.
 */
private fun sanitizeSourceFilters(filters: Set<WorldSourceFilter>): Set<WorldSourceFilter> {
    val sanitized = filters
        .filterTo(linkedSetOf()) { filter ->
            filter == WorldSourceFilter.ALL || filter in WorldVisibleSourceFilters
        }
    // ALL always passes the first filter, so any input that contains it ends as {ALL}, even when
    // other members were kept too.
    return when {
        sanitized.isEmpty() -> setOf(WorldSourceFilter.ALL)
        WorldSourceFilter.ALL in sanitized -> setOf(WorldSourceFilter.ALL)
        else -> sanitized
    }
}

/**
 * All three summary fields are written as given; when read back, each missing field becomes an
 * empty string.
 */
private fun WorldSummary.toJson(): JSONObject {
    return JSONObject()
        .put("relationshipLabel", relationshipLabel)
        .put("partnerName", partnerName)
        .put("coverCaption", coverCaption)
}

internal fun JSONObject.toWorldSummary(): WorldSummary {
    return WorldSummary(
        relationshipLabel = optString("relationshipLabel", ""),
        partnerName = optString("partnerName", ""),
        coverCaption = optString("coverCaption", ""),
    )
}

/**
 * Always writes the combined media array; the separate images and video fields appear only in
 * older stored drafts.
 */
private fun WorldComposerDraft.toJson(): JSONObject {
    return JSONObject()
        .put("text", text)
        .put("media", media.toJsonArray { it.toJson() })
}

/**
 * A non-empty media array wins. Otherwise the draft is rebuilt from the older images list plus an
 * optional video. Both paths keep at most 9 media items.
 */
internal fun JSONObject.toComposerDraft(): WorldComposerDraft {
    val explicitMedia = optJSONArray("media").toObjectList(JSONObject::toDraftMedia)
        if (explicitMedia.isNotEmpty()) {
        return WorldComposerDraft(
            text = optString("text", ""),
            media = explicitMedia.take(9),
        )
    }

    // Older drafts kept images and a single video in separate fields.
    val migratedMedia = buildList {
        // Images are capped at 9 before the video is added, and the final take(9) then drops the
        // video when 9 images are already present. For example, 9 images plus a video gives 9
        // images, and 3 images plus a video gives 4 items.
        optJSONArray("images").toObjectList(JSONObject::toDraftMedia).take(9).forEach(::add)
        optJSONObject("video")?.let { add(it.toDraftMedia()) }
    }
    return WorldComposerDraft(
        text = optString("text", ""),
        media = migratedMedia.take(9),
    )
}

/**
 * kind is stored by enum name; toDraftMedia reads a missing or unknown name as IMAGE.
 */
private fun WorldDraftMedia.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("label", label)
        .put("kind", kind.name)
        .put("mimeType", mimeType ?: JSONObject.NULL)
        .put("localPayloadJson", localPayloadJson ?: JSONObject.NULL)
        .put("mediaKey", mediaKey ?: JSONObject.NULL)
        .put("signedUrl", signedUrl ?: JSONObject.NULL)
}

/**
 * Optional strings that are blank or the literal text "null" read back as null through
 * optNullableString.
 */
internal fun JSONObject.toDraftMedia(): WorldDraftMedia {
    return WorldDraftMedia(
        id = optString("id", ""),
        label = optString("label", ""),
        kind = enumValueOrNull<WorldMediaKind>(optString("kind", WorldMediaKind.IMAGE.name))
            ?: WorldMediaKind.IMAGE,
        mimeType = optNullableString("mimeType"),
        localPayloadJson = optNullableString("localPayloadJson"),
        mediaKey = optNullableString("mediaKey"),
        signedUrl = optNullableString("signedUrl"),
    )
}

/**
 * Nested lists and the detail use their own toJson helpers. Every enum is stored by its name, so
 * decoding relies on the constant names staying the same.
 */
private fun WorldEntry.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("canonicalPostId", canonicalPostId ?: JSONObject.NULL)
        .put("author", author.toJson())
        .put("source", source.name)
        .put("title", title)
        .put("body", body)
        .put("publishedAtEpochMs", publishedAtEpochMs)
        .put("visibility", visibility.name)
        .put("decisionStatus", decisionStatus.name)
        .put("governanceStatus", governanceStatus.name)
        .put("locationLabel", locationLabel ?: JSONObject.NULL)
        .put("likesCount", likesCount)
        .put("likedBy", likedBy.toJsonArray { it.toJson() })
        .put("commentsCount", commentsCount)
        .put("commentsPreview", commentsPreview.toJsonArray { it.toJson() })
        .put("media", media.toJsonArray { it.toJson() })
        .put("meta", meta.toJsonArray { it.toJson() })
        .put("detail", detail?.toJson() ?: JSONObject.NULL)
        .put("canRemoveFromWorld", canRemoveFromWorld)
}

/**
 * Every field has a default, so even an empty object yields an entry with id "" and time 0.
 * Unknown enum names fall back to the defaults shown, so one odd entry does not fail the whole
 * snapshot.
 */
internal fun JSONObject.toWorldEntry(): WorldEntry {
    return WorldEntry(
        id = optString("id", ""),
        canonicalPostId = optNullableString("canonicalPostId"),
        author = optJSONObject("author")?.toWorldAuthor()
            ?: WorldAuthor(WorldActor.AI, ""),
        source = enumValueOrNull<WorldSource>(optString("source", WorldSource.MANUAL_POST.name))
            ?: WorldSource.MANUAL_POST,
        title = optString("title", ""),
        body = optString("body", ""),
        publishedAtEpochMs = optLong("publishedAtEpochMs", 0L),
        visibility = enumValueOrNull<WorldVisibility>(
            optString("visibility", WorldVisibility.RELATIONSHIP_SHARED.name),
        ) ?: WorldVisibility.RELATIONSHIP_SHARED,
        decisionStatus = enumValueOrNull<WorldDecisionStatus>(
            optString("decisionStatus", WorldDecisionStatus.CONFIRMED.name),
        ) ?: WorldDecisionStatus.CONFIRMED,
        governanceStatus = enumValueOrNull<WorldGovernanceStatus>(
            optString("governanceStatus", WorldGovernanceStatus.ACTIVE.name),
        ) ?: WorldGovernanceStatus.ACTIVE,
        locationLabel = optNullableString("locationLabel"),
        likesCount = optInt("likesCount", 0),
        likedBy = optJSONArray("likedBy").toObjectList(JSONObject::toWorldLikePreview),
        commentsCount = optInt("commentsCount", 0),
        commentsPreview = optJSONArray("commentsPreview").toObjectList(JSONObject::toWorldCommentPreview),
        media = optJSONArray("media").toObjectList(JSONObject::toWorldMedia),
        meta = optJSONArray("meta").toObjectList(JSONObject::toWorldMetaItem),
        detail = optJSONObject("detail")?.toWorldDetail(),
        canRemoveFromWorld = optBoolean("canRemoveFromWorld", false),
    )
}

private fun WorldAuthor.toJson(): JSONObject {
    return JSONObject()
        .put("actor", actor.name)
        .put("name", name)
}

/**
 * A missing or unknown actor reads as AI.
 */
private fun JSONObject.toWorldAuthor(): WorldAuthor {
    return WorldAuthor(
        actor = enumValueOrNull<WorldActor>(optString("actor", WorldActor.AI.name))
            ?: WorldActor.AI,
        name = optString("name", ""),
    )
}

/**
 * durationMs is written as JSON null when absent; optNullableInt maps that back to null rather
 * than 0.
 */
private fun WorldMedia.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("kind", kind.name)
        .put("label", label)
        .put("tone", tone.name)
        .put("mimeType", mimeType ?: JSONObject.NULL)
        .put("signedUrl", signedUrl ?: JSONObject.NULL)
        .put("previewSignedUrl", previewSignedUrl ?: JSONObject.NULL)
        .put("playbackSignedUrl", playbackSignedUrl ?: JSONObject.NULL)
        .put("durationMs", durationMs ?: JSONObject.NULL)
}

internal fun JSONObject.toWorldMedia(): WorldMedia {
    return WorldMedia(
        id = optString("id", ""),
        kind = enumValueOrNull<WorldMediaKind>(optString("kind", WorldMediaKind.IMAGE.name))
            ?: WorldMediaKind.IMAGE,
        label = optString("label", ""),
        tone = enumValueOrNull<WorldMediaTone>(optString("tone", WorldMediaTone.SLATE.name))
            ?: WorldMediaTone.SLATE,
        mimeType = optNullableString("mimeType"),
        signedUrl = optNullableString("signedUrl"),
        previewSignedUrl = optNullableString("previewSignedUrl"),
        playbackSignedUrl = optNullableString("playbackSignedUrl"),
        durationMs = optNullableInt("durationMs"),
    )
}

private fun WorldMetaItem.toJson(): JSONObject {
    return JSONObject()
        .put("label", label)
        .put("value", value)
}

internal fun JSONObject.toWorldMetaItem(): WorldMetaItem {
    return WorldMetaItem(
        label = optString("label", ""),
        value = optString("value", ""),
    )
}

private fun WorldCommentPreview.toJson(): JSONObject {
    return JSONObject()
        .put("authorName", authorName)
        .put("replyToName", replyToName ?: JSONObject.NULL)
        .put("body", body)
}

private fun WorldLikePreview.toJson(): JSONObject {
    return JSONObject()
        .put("actor", actor.name)
        .put("name", name)
}

/**
 * Here a missing or unknown actor defaults to ME, while toWorldAuthor defaults to AI.
 */
internal fun JSONObject.toWorldLikePreview(): WorldLikePreview {
    return WorldLikePreview(
        actor = enumValueOrNull<WorldActor>(optString("actor", WorldActor.ME.name))
            ?: WorldActor.ME,
        name = optString("name", ""),
    )
}

internal fun JSONObject.toWorldCommentPreview(): WorldCommentPreview {
    return WorldCommentPreview(
        authorName = optString("authorName", ""),
        replyToName = optNullableString("replyToName"),
        body = optString("body", ""),
    )
}

/**
 * Highlights are already strings, so the transform passes them through; on read, toStringList
 * trims them and drops blank ones.
 */
private fun WorldDetail.toJson(): JSONObject {
    return JSONObject()
        .put("eyebrow", eyebrow)
        .put("title", title)
        .put("body", body)
        .put("highlights", highlights.toJsonArray { it })
        .put("sourceLabel", sourceLabel ?: JSONObject.NULL)
        .put("primaryActionLabel", primaryActionLabel ?: JSONObject.NULL)
        .put("primaryActionTargetId", primaryActionTargetId ?: JSONObject.NULL)
}

private fun JSONObject.toWorldDetail(): WorldDetail {
    return WorldDetail(
        eyebrow = optString("eyebrow", ""),
        title = optString("title", ""),
        body = optString("body", ""),
        highlights = optJSONArray("highlights").toStringList(),
        sourceLabel = optNullableString("sourceLabel"),
        primaryActionLabel = optNullableString("primaryActionLabel"),
        primaryActionTargetId = optNullableString("primaryActionTargetId"),
    )
}

/**
 * Trims the value and returns null for a missing key, a blank value or the text "null". For
 * example, "  " gives null and " abc " gives "abc". A real string whose content is "null" is
 * therefore also read as null.
 */
internal fun JSONObject.optNullableString(key: String): String? {
    return runCatching { optString(key, "") }
        .getOrDefault("")
        .trim()
        .takeIf { it.isNotEmpty() && it != "null" }
}

/**
 * isNull is true for a missing key and for JSON null, so both give null. A present value that is
 * not numeric makes optInt return 0, not null.
 */
private fun JSONObject.optNullableInt(key: String): Int? {
    if (isNull(key)) return null
    return runCatching { optInt(key) }.getOrNull()
}

/**
 * Items are put in the receiver's iteration order, so a set is stored in the order it iterates.
 */
internal fun <T> Iterable<T>.toJsonArray(transform: (T) -> Any?): JSONArray {
    return JSONArray().apply {
        forEach { item ->
            put(transform(item))
        }
    }
}

/**
 * A null array gives an empty list. Each element is read with optString and trimmed, and blank
 * results are dropped.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optString(index, "")
                .trim()
                .takeIf { it.isNotEmpty() }
                ?.let(::add)
        }
    }
}

/**
 * A null array gives an empty list. Elements that are not JSON objects are skipped, so a bad
 * element drops only itself and the rest still decode.
 */
internal fun <T> JSONArray?.toObjectList(transform: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { add(transform(it)) }
        }
    }
}

/**
 * A null array, or one in which no element maps to a value, yields {allValue}; for example,
 * ["unknown"] gives {ALL}. Duplicates collapse in the set. An ALL mixed with other values is kept
 * as is here and only reduced later by the sanitize functions.
 */
internal fun <T> JSONArray?.toEnumSet(allValue: T, transform: (String) -> T?): Set<T> {
    if (this == null) return setOf(allValue)
    return buildSet {
        for (index in 0 until length()) {
            val parsed = transform(optString(index, ""))
            if (parsed != null) add(parsed)
        }
    }.ifEmpty { setOf(allValue) }
}

/**
 * Matches the exact, case-sensitive name and returns null for no match, where valueOf would throw.
 */
private inline fun <reified T : Enum<T>> enumValueOrNull(name: String): T? =
    enumValues<T>().firstOrNull { it.name == name }
