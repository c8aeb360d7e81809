/*
 * Provides pure state transitions for a feed screen. Each function takes an immutable WorldUiState
 * and returns a changed copy covering its filters, expanded entry, entries, likes, composer draft
 * or cover image. visibleEntries combines the visibility rules, the actor and source filters and
 * newest-first ordering. Steps that can hide an entry end with collapseExpandedIfHidden, which
 * clears an expanded id that is no longer visible. When merging, entries are keyed by id, and like
 * state known only locally is carried into incoming entries.
 */
package com.pelvania.mobile.records

internal val WorldVisibleSourceFilters = listOf(
    WorldSourceFilter.ALL,
    WorldSourceFilter.MANUAL,
    WorldSourceFilter.CAPSULE,
    WorldSourceFilter.LIFE_SCREEN,
    WorldSourceFilter.CO_READING,
    WorldSourceFilter.COMFORT_VOUCHER,
    WorldSourceFilter.SHARED_WISH,
)

/**
 * Yields a filter only when exactly one source is selected and its canonicalWorldFeedSource() is
 * non-null; an empty set or a set of two or more gives null.
 */
internal fun canonicalWorldFeedSourceFor(selectedSources: Set<WorldSourceFilter>): WorldSourceFilter? =
    selectedSources.singleOrNull()?.takeIf { it.canonicalWorldFeedSource() != null }

/**
 * sortedByDescending is stable, so entries with equal publishedAtEpochMs keep their stored order.
 */
internal fun WorldUiState.visibleEntries(): List<WorldEntry> =
    entries
        .asSequence()
        .filter { it.isVisibleInWorld() }
        .filter { it.matchesActor(selectedActors) }
        .filter { it.matchesSource(selectedSources) }
        .sortedByDescending { it.publishedAtEpochMs }
        .toList()

/**
 * Ignores the actor and source filters but still applies the visibility rules.
 */
internal fun WorldUiState.manualMomentCount(): Int =
    entries.count { it.isVisibleInWorld() && it.source == WorldSource.MANUAL_POST }

internal fun WorldUiState.autoProjectionCount(): Int =
    entries.count { it.isVisibleInWorld() && it.source.autoProjected }

internal fun WorldUiState.hasUnsavedDraft(): Boolean =
    composerDraft.canPublish()

/**
 * Collapses afterwards because narrowing the filters can hide the expanded entry.
 */
internal fun WorldUiState.toggleActorFilter(
    filter: WorldActorFilter,
): WorldUiState =
    copy(
        selectedActors = selectedActors.toggle(
            next = filter,
            all = WorldActorFilter.ALL,
        ),
    ).collapseExpandedIfHidden()

internal fun WorldUiState.toggleSourceFilter(
    filter: WorldSourceFilter,
): WorldUiState =
    copy(
        selectedSources = selectedSources.toggle(
            next = filter,
            all = WorldSourceFilter.ALL,
        ),
    ).collapseExpandedIfHidden()

internal fun WorldUiState.toggleExpanded(
    entryId: String,
): WorldUiState =
    copy(expandedEntryId = if (expandedEntryId == entryId) null else entryId)

internal fun WorldUiState.deleteEntry(
    entryId: String,
): WorldUiState {
    // An unknown id returns the same state without changes.
    val target = entries.firstOrNull { it.id == entryId } ?: return this
    if (!target.canDeleteFromWorld()) return this
    return copy(
        entries = entries.filterNot { it.id == entryId },
        expandedEntryId = expandedEntryId.takeUnless { it == entryId },
    ).collapseExpandedIfHidden()
}

/**
 * Flips the actor's like, keeping likesCount consistent with the preview list, which may hold
 * fewer likes than the count.
 */
private fun WorldEntry.toggleLike(
    actor: WorldActor,
    actorName: String,
): WorldEntry {
    val wasLiked = isLikedBy(actor)
    val likedBy = if (wasLiked) {
        this.likedBy.filterNot { it.actor == actor }
    } else {
        this.likedBy + WorldLikePreview(actor, actorName)
    }
    return copy(
        likesCount = if (wasLiked) {
            // For example, a count of 5 with 2 previews becomes max(1, 4) = 4; the count never
            // drops below the remaining previews.
            maxOf(likedBy.size, likesCount - 1)
        } else {
            // Starts from whichever is larger, the stored count or the preview count, so a count
            // of 0 with 2 previews becomes 3.
            maxOf(likesCount, this.likedBy.size) + 1
        },
        likedBy = likedBy,
    )
}

internal fun WorldUiState.toggleLike(
    entryId: String,
    actor: WorldActor,
    actorName: String,
): WorldUiState {
    val target = entries.firstOrNull { it.id == entryId } ?: return this
    // Entries with interactions disabled cannot be liked or unliked.
    if (!target.interactionsEnabled) return this
    val updatedEntries = entries.map { entry ->
        if (entry.id != entryId) return@map entry
        entry.toggleLike(actor = actor, actorName = actorName)
    }
    return copy(entries = updatedEntries)
}

internal fun WorldUiState.upsertEntry(entry: WorldEntry): WorldUiState {
    val key = entry.mergeIdentityKey()
    // Keys are collected before replacement so the code can decide whether to replace in place or
    // append.
    val existingKeys = entries.map { it.mergeIdentityKey() }.toSet()
    val updated = entries.map { existing ->
        if (existing.mergeIdentityKey() == key) entry.mergeLocalLikeState(existing) else existing
    }
    // Every existing entry whose key matches is replaced, and a new entry is appended only when no
    // key matched.
    val merged = if (key in existingKeys) updated else updated + entry
    return copy(
        entries = merged.sortedByDescending { it.publishedAtEpochMs },
    ).ensureEntryVisible(entry)
}

/**
 * Treats incoming as the full list: existing entries absent from it are dropped, and only the like
 * state of matching ones survives.
 */
internal fun WorldUiState.mergeSnapshotEntries(incoming: List<WorldEntry>): WorldUiState {
    val existingByKey = entries.associateBy { it.mergeIdentityKey() }
    val merged = incoming.map { entry ->
        existingByKey[entry.mergeIdentityKey()]?.let { local -> entry.mergeLocalLikeState(local) } ?: entry
    }
    return copy(
        entries = merged.sortedByDescending { it.publishedAtEpochMs },
    ).collapseExpandedIfHidden()
}

// Incoming entries take precedence; existing entries not present in the batch are kept.
internal fun WorldUiState.mergeIncomingEntries(incoming: List<WorldEntry>): WorldUiState {
    // An empty batch leaves the state untouched rather than being read as a full replacement.
    if (incoming.isEmpty()) return this
    val existingByKey = entries.associateBy { it.mergeIdentityKey() }
    // Incoming entries fill the map first, so they win. When the batch holds the same key twice,
    // the later entry overwrites the earlier one.
    val mergedByKey = LinkedHashMap<String, WorldEntry>()
    for (entry in incoming) {
        val key = entry.mergeIdentityKey()
        val local = existingByKey[key]
        mergedByKey[key] = if (local != null) entry.mergeLocalLikeState(local) else entry
    }
    for (entry in entries) {
        val key = entry.mergeIdentityKey()
        if (!mergedByKey.containsKey(key)) {
            mergedByKey[key] = entry
        }
    }
    return copy(
        entries = mergedByKey.values.sortedByDescending { it.publishedAtEpochMs },
    ).collapseExpandedIfHidden()
}

internal fun WorldEntry.isLikedBy(actor: WorldActor): Boolean =
    likedBy.any { like -> like.actor == actor }

// Keeps likes known only locally and never lowers the like count below what was seen locally.
private fun WorldEntry.mergeLocalLikeState(local: WorldEntry): WorldEntry {
    val remoteLikes = likedBy
    val mergedLikes = buildList<WorldLikePreview> {
        addAll(remoteLikes)
        for (preview in local.likedBy) {
            if (remoteLikes.none { it.actor == preview.actor }) {
                add(preview)
            }
        }
    }
    // Uses the local count as a floor only when ME liked locally but the remote copy lacks that
    // like. For example, remote count 3 and local count 4 with ME liked give 4.
    val localOnlyLikesCount =
        if (local.isLikedBy(WorldActor.ME) && !isLikedBy(WorldActor.ME)) local.likesCount else 0
    return copy(
        likesCount = maxOf(likesCount, maxOf(mergedLikes.size, localOnlyLikesCount)),
        likedBy = mergedLikes,
    )
}

/**
 * The key depends only on id, so two entries sharing an id always merge.
 */
private fun WorldEntry.mergeIdentityKey(): String = "entry:$id"

internal fun WorldUiState.openComposer(): WorldUiState =
    copy(composerOpen = true)

internal fun WorldUiState.closeComposerKeepingDraft(): WorldUiState =
    copy(composerOpen = false)

internal fun WorldUiState.discardDraftAndCloseComposer(): WorldUiState =
    copy(
        composerOpen = false,
        composerDraft = WorldComposerDraft(),
    )

internal fun WorldUiState.replaceComposerDraft(
    draft: WorldComposerDraft,
): WorldUiState =
    copy(
        composerDraft = draft,
    )

internal fun WorldUiState.setCoverImagePreview(
    localPath: String?,
): WorldUiState =
    copy(
        coverImageLocalPath = localPath?.trim()?.takeIf { it.isNotEmpty() },
    )

internal fun WorldUiState.setRemoteCoverImage(
    url: String?,
): WorldUiState =
    copy(
        coverImageUrl = url?.trim()?.takeIf { it.isNotEmpty() },
    )

/**
 * Stores the final URL and drops the local preview path in one copy.
 */
internal fun WorldUiState.finishCoverImageUpdate(
    url: String?,
): WorldUiState =
    copy(
        coverImageUrl = url?.trim()?.takeIf { it.isNotEmpty() },
        coverImageLocalPath = null,
    )

internal fun WorldUiState.clearCoverImagePreview(): WorldUiState =
    copy(
        coverImageLocalPath = null,
    )

internal fun WorldUiState.updateDraftText(
    value: String,
): WorldUiState =
    copy(
        composerDraft = composerDraft.copy(text = value.take(500)),
    )

internal fun WorldUiState.setDraftMedia(
    media: List<WorldDraftMedia>,
): WorldUiState =
    copy(
        composerDraft = composerDraft.copy(media = media.take(9)),
    )

internal fun WorldUiState.appendDraftMedia(
    newMedia: List<WorldDraftMedia>,
): WorldUiState =
    setDraftMedia(
        media = composerDraft.media + newMedia,
    )

internal fun WorldUiState.removeDraftMedia(
    mediaId: String,
): WorldUiState =
    copy(
        composerDraft = composerDraft.copy(
            media = composerDraft.media.filterNot { it.id == mediaId },
        ),
    )

// Pairs each synced media item with a local one (by media key, then id, then kind and label,
// then same position) and fills blank synced fields from the matched local item.
internal fun mergeSyncedWorldComposerDraft(
    localDraft: WorldComposerDraft,
    syncedDraft: WorldComposerDraft,
): WorldComposerDraft {
    // A synced draft without media keeps the local media list as-is.
    if (syncedDraft.media.isEmpty()) {
        return if (localDraft.media.isEmpty()) {
            syncedDraft
        } else {
            syncedDraft.copy(media = localDraft.media)
        }
    }
    // Holds the local indices not yet matched. Each local item pairs with at most one synced item,
    // and the search runs in ascending index order.
    val remainingLocal = localDraft.media.indices.toMutableSet()
    val mergedMedia = syncedDraft.media.mapIndexed { syncedIndex, syncedMedia ->
        val localIndex = remainingLocal.firstOrNull { index ->
            localDraft.media[index].mediaKey.normalizedKey() != null &&
                syncedMedia.mediaKey.normalizedKey() != null &&
                localDraft.media[index].mediaKey.normalizedKey() == syncedMedia.mediaKey.normalizedKey()
        } ?: remainingLocal.firstOrNull { index ->
            syncedMedia.id.isNotBlank() && localDraft.media[index].id == syncedMedia.id
        } ?: remainingLocal.firstOrNull { index ->
            localDraft.media[index].kind == syncedMedia.kind &&
                localDraft.media[index].label == syncedMedia.label
        } ?: syncedIndex.takeIf {
            // The positional fallback applies only when that local slot is still free and holds
            // the same kind.
            it in remainingLocal && localDraft.media[it].kind == syncedMedia.kind
        }
        val localMedia = localIndex?.let { index ->
            remainingLocal.remove(index)
            localDraft.media[index]
        }
        // Synced values win when non-blank; blank or null fields fall back to the matched local
        // item, and the optional strings are trimmed.
        syncedMedia.copy(
            id = syncedMedia.id.ifBlank { localMedia?.id.orEmpty() },
            label = syncedMedia.label.ifBlank { localMedia?.label.orEmpty() },
            mimeType = syncedMedia.mimeType?.trim().takeUnless { it.isNullOrEmpty() }
                ?: localMedia?.mimeType?.trim().takeUnless { it.isNullOrEmpty() },
            localPayloadJson = syncedMedia.localPayloadJson?.trim().takeUnless { it.isNullOrEmpty() }
                ?: localMedia?.localPayloadJson?.trim().takeUnless { it.isNullOrEmpty() },
            mediaKey = syncedMedia.mediaKey?.trim().takeUnless { it.isNullOrEmpty() }
                ?: localMedia?.mediaKey?.trim().takeUnless { it.isNullOrEmpty() },
            signedUrl = syncedMedia.signedUrl?.trim().takeUnless { it.isNullOrEmpty() }
                ?: localMedia?.signedUrl?.trim().takeUnless { it.isNullOrEmpty() },
        )
    }
    return syncedDraft.copy(media = mergedMedia)
}

internal fun WorldUiState.finishPublishing(
    entry: WorldEntry,
): WorldUiState {
    // An invisible entry is ignored, and the composer and its draft stay as they are.
    if (!entry.isVisibleInWorld()) return this
    return copy(
        entries = listOf(entry) + entries.filterNot { it.id == entry.id },
        composerOpen = false,
        composerDraft = WorldComposerDraft(),
        expandedEntryId = entry.id,
    ).ensureEntryVisible(entry)
}

internal fun WorldComposerDraft.imageCount(): Int =
    media.count { it.kind == WorldMediaKind.IMAGE }

internal fun WorldComposerDraft.videoCount(): Int =
    media.count { it.kind == WorldMediaKind.VIDEO }

/**
 * Adds the entry's actor and source to the filters when they would hide it. A filter already set
 * to ALL is left alone.
 */
private fun WorldUiState.ensureEntryVisible(entry: WorldEntry): WorldUiState {
    var next = this
    if (!selectedActors.contains(WorldActorFilter.ALL) && !entry.matchesActor(selectedActors)) {
        next = next.copy(
            selectedActors = (selectedActors + entry.author.actor.asFilter()).normalize(WorldActorFilter.ALL),
        )
    }
    if (!selectedSources.contains(WorldSourceFilter.ALL) && !entry.matchesSource(selectedSources)) {
        next = next.copy(
            selectedSources = (selectedSources + entry.effectiveSourceFilter()).normalize(WorldSourceFilter.ALL),
        )
    }
    return next.collapseExpandedIfHidden()
}

/**
 * An entry must be CONFIRMED and ACTIVE. Manual posts then always show, co-reading is hidden only
 * when it is private to an actor other than ME, and all other sources need RELATIONSHIP_SHARED.
 */
internal fun WorldEntry.isVisibleInWorld(): Boolean {
    if (decisionStatus != WorldDecisionStatus.CONFIRMED) return false
    if (governanceStatus != WorldGovernanceStatus.ACTIVE) return false
    return when (source) {
        WorldSource.MANUAL_POST -> true
        WorldSource.CO_READING ->
            visibility != WorldVisibility.PRIVATE_TO_ACTOR ||
                author.actor == WorldActor.ME
        else -> visibility == WorldVisibility.RELATIONSHIP_SHARED
    }
}

/**
 * The entry's own flag allows removal; without it, only manual posts authored by ME can be
 * deleted.
 */
internal fun WorldEntry.canDeleteFromWorld(): Boolean =
    canRemoveFromWorld || (source == WorldSource.MANUAL_POST && author.actor == WorldActor.ME)

internal fun worldDeleteConfirmationMessage(
    entry: WorldEntry,
    personalMode: Boolean,
): String =
    when {
        // Checked first, so this message applies in both personal and shared mode.
        entry.source == WorldSource.CO_READING &&
            entry.visibility == WorldVisibility.PRIVATE_TO_ACTOR &&
            entry.author.actor == WorldActor.ME -> {
            "删除后会同时移除这条自己读作品、共读记录和我的动态互动，无法恢复。"
        }
        personalMode && entry.source == WorldSource.MANUAL_POST && entry.author.actor == WorldActor.ME -> {
            "删除后会同时移除这条动态及其互动，无法恢复。"
        }
        personalMode -> {
            "移除后只会从我的动态时间流里消失，不会影响已保存内容。"
        }
        else -> {
            "移除后只会从你的二人世界时间流里消失，不会影响已保存内容。"
        }
    }

internal fun WorldEntry.matchesActor(filters: Set<WorldActorFilter>): Boolean =
    filters.contains(WorldActorFilter.ALL) || author.actor.asFilter() in filters

internal fun WorldEntry.matchesSource(filters: Set<WorldSourceFilter>): Boolean =
    filters.contains(WorldSourceFilter.ALL) || effectiveSourceFilter() in filters

internal fun WorldEntry.effectiveSourceFilter(): WorldSourceFilter {
    // Only manual posts are reclassified, based on cue words in their text.
    if (source != WorldSource.MANUAL_POST) return source.filter
    return when {
        // Voucher cues are tested before wish cues, so text matching both counts as
        // COMFORT_VOUCHER.
        hasWorldSourceCue("哄哄券", "哄哄卡", "comfort_voucher", "coupon-message", "coupon_message") ->
            WorldSourceFilter.COMFORT_VOUCHER
        hasWorldSourceCue("共同愿望", "关系愿望", "shared_wish", "relationship_wish") ->
            WorldSourceFilter.SHARED_WISH
        else -> source.filter
    }
}

internal fun WorldEntry.sourceBadgeLabel(): String? {
    val filter = effectiveSourceFilter()
    // Plain manual posts by ME or PARTNER get no badge. Manual posts by AI, and manual posts
    // reclassified by cues, show the filter label.
    return if (
        source == WorldSource.MANUAL_POST &&
        filter == WorldSourceFilter.MANUAL &&
        author.actor != WorldActor.AI
    ) {
        null
    } else {
        filter.label
    }
}

private fun WorldEntry.hasWorldSourceCue(vararg cues: String): Boolean {
    // Null fields are skipped. The match is a case-insensitive substring test on the trimmed text.
    val haystack = listOfNotNull(
        detail?.sourceLabel,
        detail?.eyebrow,
        detail?.title,
        detail?.body,
        title,
        body,
    ).map { it.trim().lowercase() }
    return haystack.any { text ->
        cues.any { cue -> text.contains(cue.lowercase()) }
    }
}

/**
 * Measures visibility against the current filters and entries, so it has to run after they change.
 */
private fun WorldUiState.collapseExpandedIfHidden(): WorldUiState {
    val visibleIds = visibleEntries().map(WorldEntry::id).toSet()
    return if (expandedEntryId != null && expandedEntryId !in visibleIds) {
        copy(expandedEntryId = null)
    } else {
        this
    }
}

private fun WorldActor.asFilter(): WorldActorFilter =
    when (this) {
        WorldActor.ME -> WorldActorFilter.ME
        WorldActor.PARTNER -> WorldActorFilter.PARTNER
        WorldActor.AI -> WorldActorFilter.AI
    }

private fun <T> Set<T>.toggle(
    next: T,
    all: T,
): Set<T> {
    // Choosing ALL resets the selection to just ALL.
    if (next == all) return setOf(all)
    val withoutAll = this - all
    val toggled = if (next in withoutAll) withoutAll - next else withoutAll + next
    // For example, {ALL} toggled with ME gives {ME}, and {ME} toggled with ME gives an empty set,
    // which falls back to {ALL}.
    return toggled.ifEmpty { setOf(all) }
}

private fun <T> Set<T>.normalize(all: T): Set<T> =
    when {
        isEmpty() -> setOf(all)
        // For example, {ALL, ME} becomes {ME}, and an empty set becomes {ALL}.
        contains(all) && size > 1 -> this - all
        else -> this
    }

/**
 * Trims the key and turns null, empty or whitespace-only values into null, so such keys never
 * match.
 */
private fun String?.normalizedKey(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
