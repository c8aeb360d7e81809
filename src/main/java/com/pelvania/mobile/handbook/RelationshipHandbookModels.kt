/*
 * Merges a locally edited relationship handbook snapshot with a freshly fetched remote one, and
 * supplies helpers that order, reorder and label wishes and that encode and parse entry metadata.
 * mergePendingRelationshipHandbookSnapshot first checks that both snapshots belong to the same
 * account and space. It returns early when nothing is pending or the content already matches.
 * Otherwise it rebuilds the manual and preference lists with mergePendingOwnedEntries, the wishes
 * with mergePendingWishEntries and the deletion tombstones with activeWishDeletionTombstones. Wish
 * state travels as lowercase wire strings, both standalone and inside a semicolon-joined source
 * label, while relationshipHandbookWishStatePriority drives display ordering.
 */
package com.pelvania.mobile.handbook

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * resolveRelationshipHandbookWishState maps each of these strings back to the same state, so the
 * two tables must change together.
 */
fun RelationshipHandbookWishState.toRelationshipHandbookWireStatus(): String = when (this) {
    RelationshipHandbookWishState.PENDING_APPROVAL -> "pending_approval"
    RelationshipHandbookWishState.ACTIVE -> "active"
    RelationshipHandbookWishState.PENDING_COMPLETION -> "pending_completion"
    RelationshipHandbookWishState.PENDING_DELETION -> "pending_deletion"
    RelationshipHandbookWishState.COMPLETED -> "completed"
}

fun mergePendingRelationshipHandbookSnapshot(
    remote: RelationshipHandbookSnapshot,
    pendingLocal: RelationshipHandbookSnapshot,
): RelationshipHandbookSnapshot {
    // require throws IllegalArgumentException when the account or space ids differ after trimming,
    // so snapshots of different accounts or spaces are never merged.
    require(remote.currentAccountId.trim() == pendingLocal.currentAccountId.trim())
    require(remote.spaceId.trim() == pendingLocal.spaceId.trim())
    // With no pending local edits, the remote snapshot wins outright and all local state is
    // discarded.
    if (!pendingLocal.hasPendingLocalChanges) return remote
    // This compares only the structured page fields, not account, space, page versions or note
    // content ids. When they match, the remote already reflects the local edits and the pending
    // flag can be cleared.
    if (remote.structuredContentEquals(pendingLocal)) {
        return remote.copy(hasPendingLocalChanges = false)
    }
    // Equality on projected entry fields lets entries that differ only in unlisted fields, such as
    // a wish's version, still count as synced.
    if (remote.structuredSemanticContentEquals(pendingLocal)) {
        return remote.copy(hasPendingLocalChanges = false)
    }
    // Page titles always come from the local snapshot, while page ids come from the remote unless
    // the remote one is blank.
    val mergedSnapshot = remote.copy(
        manualPageId = remote.manualPageId.ifBlank { pendingLocal.manualPageId },
        manualPageTitle = pendingLocal.manualPageTitle,
        manualEntries = mergePendingOwnedEntries(
            remoteEntries = remote.manualEntries,
            localEntries = pendingLocal.manualEntries,
            currentAccountId = remote.currentAccountId,
        ),
        preferencePageId = remote.preferencePageId.ifBlank { pendingLocal.preferencePageId },
        preferencePageTitle = pendingLocal.preferencePageTitle,
        preferenceEntries = mergePendingOwnedEntries(
            remoteEntries = remote.preferenceEntries,
            localEntries = pendingLocal.preferenceEntries,
            currentAccountId = remote.currentAccountId,
        ),
        wishPageId = remote.wishPageId.ifBlank { pendingLocal.wishPageId },
        wishPageTitle = pendingLocal.wishPageTitle,
        wishEntries = mergePendingWishEntries(remote, pendingLocal),
        wishDeletionTombstones = activeWishDeletionTombstones(remote, pendingLocal),
        notePageIds = if (pendingLocal.notePageIds != remote.notePageIds) {
            // Whenever the local list of note page ids differs from the remote list in any way,
            // the local list replaces the remote one wholesale.
            pendingLocal.notePageIds
        } else {
            remote.notePageIds
        },
        noteContentPageIds = (
            remote.noteContentPageIds + if (pendingLocal.noteContentPageIdsAreAuthoritative) {
                // Local note content ids are appended only when local marks them authoritative.
                // The combined list keeps remote order first, drops blank ids and removes
                // duplicates.
                pendingLocal.noteContentPageIds
            } else {
                emptyList()
            }
        ).filter { it.isNotBlank() }.distinct(),
        noteContentPageIdsAreAuthoritative =
            remote.noteContentPageIdsAreAuthoritative || pendingLocal.noteContentPageIdsAreAuthoritative,
        hasPendingLocalChanges = true,
    )
    // Swapping in the merged tombstones makes the comparison below ignore tombstones that were
    // just dropped as resolved.
    val pendingWithMergedTombstones = pendingLocal.copy(
        wishDeletionTombstones = mergedSnapshot.wishDeletionTombstones,
    )
    // A local tombstone is confirmed when the remote page version moved past its base and the
    // entry is gone. For example, basePageVersion 4, a remote wishPageVersion of 5 and no matching
    // entry means the deletion landed. If the merged content then equals the local content,
    // nothing remains pending.
    if (pendingLocal.wishDeletionTombstones.any { tombstone ->
            remote.wishPageVersion > tombstone.basePageVersion &&
                remote.wishEntries.none { it.entryId == tombstone.entryId }
        } &&
        mergedSnapshot.structuredContentEquals(pendingWithMergedTombstones)
    ) {
        return mergedSnapshot.copy(hasPendingLocalChanges = false)
    }
    // Any other divergence keeps hasPendingLocalChanges true so the local edits are pushed again.
    return mergedSnapshot
}

/**
 * Entry lists are compared with list equality, which uses each entry's own equals.
 */
private fun RelationshipHandbookSnapshot.structuredContentEquals(
    other: RelationshipHandbookSnapshot,
): Boolean =
    manualPageId == other.manualPageId &&
        manualPageTitle == other.manualPageTitle &&
        manualEntries == other.manualEntries &&
        preferencePageId == other.preferencePageId &&
        preferencePageTitle == other.preferencePageTitle &&
        preferenceEntries == other.preferenceEntries &&
        wishPageId == other.wishPageId &&
        wishPageTitle == other.wishPageTitle &&
        wishEntries == other.wishEntries &&
        wishDeletionTombstones == other.wishDeletionTombstones &&
        notePageIds == other.notePageIds

/**
 * Entries are compared through lists of chosen fields, so fields left out of these lists never
 * cause a mismatch. Manual entries ignore createdAt, while preference and wish entries include it.
 */
private fun RelationshipHandbookSnapshot.structuredSemanticContentEquals(
    other: RelationshipHandbookSnapshot,
): Boolean =
    manualPageId == other.manualPageId &&
        manualPageTitle == other.manualPageTitle &&
        manualEntries.map { entry ->
            listOf(entry.entryId, entry.ownerAccountId, entry.text, entry.sectionId)
        } == other.manualEntries.map { entry ->
            listOf(entry.entryId, entry.ownerAccountId, entry.text, entry.sectionId)
        } &&
        preferencePageId == other.preferencePageId &&
        preferencePageTitle == other.preferencePageTitle &&
        preferenceEntries.map { entry ->
            listOf(entry.entryId, entry.ownerAccountId, entry.text, entry.createdAt)
        } == other.preferenceEntries.map { entry ->
            listOf(entry.entryId, entry.ownerAccountId, entry.text, entry.createdAt)
        } &&
        wishPageId == other.wishPageId &&
        wishPageTitle == other.wishPageTitle &&
        wishEntries.map { entry ->
            listOf(
                entry.entryId,
                entry.ownerAccountId,
                entry.text,
                entry.state,
                entry.sortOrder,
                entry.createdAt,
                entry.requestedByAccountId,
                entry.completedAt,
            )
        } == other.wishEntries.map { entry ->
            listOf(
                entry.entryId,
                entry.ownerAccountId,
                entry.text,
                entry.state,
                entry.sortOrder,
                entry.createdAt,
                entry.requestedByAccountId,
                entry.completedAt,
            )
        } &&
        wishDeletionTombstones == other.wishDeletionTombstones &&
        notePageIds == other.notePageIds

/**
 * Works for manual, preference and wish entries by dispatching on runtime type. Entries owned by
 * the current account take the local variant, kept in the remote's position. Entries owned by
 * anyone else always take the remote variant. Own entries that exist only locally are appended at
 * the end.
 */
private fun <T> mergePendingOwnedEntries(
    remoteEntries: List<T>,
    localEntries: List<T>,
    currentAccountId: String,
): List<T> {
    // Any other entry type throws IllegalStateException through error.
    fun entryId(entry: T): String = when (entry) {
        is RelationshipHandbookManualEntry -> entry.entryId
        is RelationshipHandbookPreferenceEntry -> entry.entryId
        is RelationshipHandbookWishEntry -> entry.entryId
        else -> error("unsupported relationship handbook entry")
    }

    fun ownerAccountId(entry: T): String = when (entry) {
        is RelationshipHandbookManualEntry -> entry.ownerAccountId
        is RelationshipHandbookPreferenceEntry -> entry.ownerAccountId
        is RelationshipHandbookWishEntry -> entry.ownerAccountId
        else -> error("unsupported relationship handbook entry")
    }

    // associateBy keeps the last local entry when ids repeat.
    val localById = localEntries.associateBy { entryId(it) }
    return buildList {
        remoteEntries.forEach { entry ->
            val localVariant = localById[entryId(entry)]
            // If the local snapshot no longer has one of the user's own entries, nothing is added,
            // so a local deletion wins over the remote copy.
            if (ownerAccountId(entry).trim() == currentAccountId.trim()) {
                localVariant?.let(::add)
            } else {
                // Local edits to the partner's entries are discarded, because the remote copy is
                // authoritative for them.
                add(entry)
            }
        }
        // A local own entry whose id is absent remotely is treated as newly created and is added
        // after all remote entries.
        localEntries.forEach { entry ->
            if (ownerAccountId(entry).trim() == currentAccountId.trim() &&
                remoteEntries.none { entryId(it) == entryId(entry) }
            ) {
                add(entry)
            }
        }
    }
}

/**
 * Resolves wishes by version rather than by ownership, because both partners can change a wish's
 * state. Tombstones from the local snapshot suppress remote copies that the local deletion has
 * already seen.
 */
private fun mergePendingWishEntries(
    remoteSnapshot: RelationshipHandbookSnapshot,
    localSnapshot: RelationshipHandbookSnapshot,
): List<RelationshipHandbookWishEntry> {
    val currentAccountId = remoteSnapshot.currentAccountId
    val tombstonesByEntryId = localSnapshot.wishDeletionTombstones.associateBy { it.entryId }
    // A remote wish is hidden when a local tombstone targets it and its version has not moved past
    // the tombstone's baseWishVersion. For example, base 3 with remote version 3 is hidden, but
    // remote version 4 is kept because it changed after the delete.
    val commandObservedRemote = remoteSnapshot.wishEntries.filterNot { remote ->
        tombstonesByEntryId[remote.entryId]?.let { tombstone ->
            remote.version <= tombstone.baseWishVersion
        } == true
    }
    val localByEntryId = localSnapshot.wishEntries.associateBy { it.entryId }
    return buildList {
        commandObservedRemote.forEach { remote ->
            val local = localByEntryId[remote.entryId]
            val tombstone = tombstonesByEntryId[remote.entryId]
            when {
                // A strictly higher local version means an unsynced local edit, so it replaces the
                // remote copy. Equal or lower versions fall through to the remote copy.
                local != null && local.version > remote.version -> add(local)
                local == null &&
                    remote.ownerAccountId.trim() == currentAccountId.trim() &&
                    tombstone != null &&
                    remote.version <= tombstone.baseWishVersion ->
                    Unit
                else -> add(remote)
            }
        }
        // Own wishes that are missing remotely are added as new. The partner's local-only wishes
        // are dropped.
        localSnapshot.wishEntries.forEach { local ->
            if (commandObservedRemote.none { it.entryId == local.entryId } &&
                local.ownerAccountId.trim() == currentAccountId.trim()
            ) {
                add(local)
            }
        }
    }
}

/**
 * A tombstone stays active until the remote snapshot shows it is resolved, either by applying the
 * deletion or by a later edit to that wish.
 */
private fun activeWishDeletionTombstones(
    remoteSnapshot: RelationshipHandbookSnapshot,
    localSnapshot: RelationshipHandbookSnapshot,
): List<RelationshipHandbookWishDeletionTombstone> {
    val remoteEntriesById = remoteSnapshot.wishEntries.associateBy { it.entryId }
    return localSnapshot.wishDeletionTombstones.filter { tombstone ->
        val remote = remoteEntriesById[tombstone.entryId]
        when {
            // The entry is gone and the page version has advanced past the tombstone's base, so
            // the deletion has reached the server.
            remote == null && remoteSnapshot.wishPageVersion > tombstone.basePageVersion -> false
            // The wish changed after the delete was issued, so the tombstone is superseded and
            // dropped rather than reapplied.
            remote != null && remote.version > tombstone.baseWishVersion -> false
            else -> true
        }
    }
}

/**
 * Pages appear in a fixed order, and the completed-wishes page is inserted before the custom page
 * only when at least one wish is completed.
 */
fun handbookVisiblePages(
    snapshot: RelationshipHandbookSnapshot,
): List<RelationshipHandbookPageKey> = buildList {
    add(RelationshipHandbookPageKey.MANUAL)
    add(RelationshipHandbookPageKey.PREFERENCES)
    add(RelationshipHandbookPageKey.WISHES)
    if (snapshot.completedWishEntries().isNotEmpty()) {
        add(RelationshipHandbookPageKey.COMPLETED_WISHES)
    }
    add(RelationshipHandbookPageKey.CUSTOM)
}

/**
 * This overload, without a snapshot, never includes the completed-wishes page.
 */
fun handbookVisiblePages(): List<RelationshipHandbookPageKey> = listOf(
    RelationshipHandbookPageKey.MANUAL,
    RelationshipHandbookPageKey.PREFERENCES,
    RelationshipHandbookPageKey.WISHES,
    RelationshipHandbookPageKey.CUSTOM,
)

/**
 * Sorts non-completed wishes first by state priority, then by sortOrder. Positive sortOrders come
 * first in ascending order, and non-positive ones follow in their original list order, kept
 * through withIndex. For example, two ACTIVE wishes with sortOrder 0 and 20 put the 20 first.
 */
fun RelationshipHandbookSnapshot.visibleWishEntries(): List<RelationshipHandbookWishEntry> =
    wishEntries
        .withIndex()
        .filter { (_, wish) -> wish.state != RelationshipHandbookWishState.COMPLETED }
        .sortedWith { first, second ->
            compareValues(
                relationshipHandbookWishStatePriority(first.value.state),
                relationshipHandbookWishStatePriority(second.value.state),
            )
                .takeIf { it != 0 }
                ?: when {
                    first.value.sortOrder > 0 && second.value.sortOrder > 0 ->
                        first.value.sortOrder.compareTo(second.value.sortOrder)
                    first.value.sortOrder > 0 -> -1
                    second.value.sortOrder > 0 -> 1
                    else -> first.index.compareTo(second.index)
                }
        }
        .map { it.value }

/**
 * Lower values sort earlier, giving this order: pending completion, active, pending deletion,
 * pending approval.
 */
fun relationshipHandbookWishStatePriority(state: RelationshipHandbookWishState): Int =
    when (state) {
        RelationshipHandbookWishState.PENDING_APPROVAL -> 3
        RelationshipHandbookWishState.ACTIVE -> 1
        RelationshipHandbookWishState.PENDING_COMPLETION -> 0
        RelationshipHandbookWishState.PENDING_DELETION -> 2
        RelationshipHandbookWishState.COMPLETED -> 4
    }

/**
 * Shows the newest completions first by comparing completedAt as strings, which orders correctly
 * only when timestamps share one format. A null completedAt becomes an empty string and sorts
 * last.
 */
fun RelationshipHandbookSnapshot.completedWishEntries(): List<RelationshipHandbookWishEntry> =
    wishEntries
        .filter { it.state == RelationshipHandbookWishState.COMPLETED }
        .sortedWith { first, second ->
            compareValues(second.completedAt.orEmpty(), first.completedAt.orEmpty())
        }

/**
 * Moves one wish among the wishes that share its state. It returns the input unchanged when the id
 * is unknown, when a non-blank currentAccountId does not own the wish, or when the clamped move
 * stays in place. Every wish in that state is renumbered to sortOrder 10, 20, 30 and so on.
 */
fun reorderRelationshipHandbookVisibleWishes(
    entries: List<RelationshipHandbookWishEntry>,
    entryId: String,
    direction: Int,
    currentAccountId: String? = null,
): List<RelationshipHandbookWishEntry> {
    val target = entries.firstOrNull { it.entryId == entryId } ?: return entries
    if (!currentAccountId.isNullOrBlank() && target.ownerAccountId.trim() != currentAccountId.trim()) {
        return entries
    }

    val stateScopedEntries = entries.filter { it.state == target.state }
    val currentIndex = stateScopedEntries.indexOfFirst { it.entryId == entryId }
    if (currentIndex < 0) return entries

    // Large directions are clamped to the ends. For example, direction -5 on the third of three
    // wishes moves it to the first position.
    val targetIndex = (currentIndex + direction).coerceIn(0, stateScopedEntries.lastIndex)
    if (targetIndex == currentIndex) return entries

    val reordered = stateScopedEntries.toMutableList().apply {
        add(targetIndex, removeAt(currentIndex))
    }.mapIndexed { index, wish ->
        wish.copy(sortOrder = (index + 1) * 10)
    }
    var reorderedIndex = 0
    // Reordered wishes are written back into the slots their state already occupied, so wishes in
    // other states keep their positions.
    return entries.map { wish ->
        if (wish.state == target.state) {
            reordered[reorderedIndex++]
        } else {
            wish
        }
    }
}

/**
 * Several completion synonyms from the remote all map to COMPLETED.
 */
private val remoteWishStateValues: Map<String, RelationshipHandbookWishState> = mapOf(
    "pending_approval" to RelationshipHandbookWishState.PENDING_APPROVAL,
    "active" to RelationshipHandbookWishState.ACTIVE,
    "pending_completion" to RelationshipHandbookWishState.PENDING_COMPLETION,
    "pending_deletion" to RelationshipHandbookWishState.PENDING_DELETION,
    "completed" to RelationshipHandbookWishState.COMPLETED,
    "complete" to RelationshipHandbookWishState.COMPLETED,
    "done" to RelationshipHandbookWishState.COMPLETED,
    "fulfilled" to RelationshipHandbookWishState.COMPLETED,
)
private val hiddenRemoteWishStatuses = setOf("deleted", "archived")

/**
 * The check trims and ignores case, and a null status is never hidden.
 */
fun isHiddenRemoteWishStatus(status: String?): Boolean =
    status?.trim()?.lowercase(Locale.ROOT) in hiddenRemoteWishStatuses

/**
 * A null or unrecognised remote status falls back to the state stored in metadata.
 */
fun resolveRelationshipHandbookWishState(
    remoteStatus: String?,
    metadataState: RelationshipHandbookWishState,
): RelationshipHandbookWishState =
    remoteWishStateValues[remoteStatus?.trim()?.lowercase(Locale.ROOT)] ?: metadataState

/**
 * seed.mod always yields a non-negative index, so a negative seed still selects a prompt, and seed
 * -1 selects the last one.
 */
fun randomPreferencePrompt(seed: Int): String = listOf(
    "我最喜欢的水果是...",
    "我最喜欢的季节是...",
    "我最想一起去的地方是...",
    "",
    "我最容易开心的小事是...",
    "我最喜欢的味道是...",
    "我最想一起养成的习惯是...",
    "我最舒服的相处节奏是...",
).let { prompts ->
    val index = if (prompts.isEmpty()) 0 else seed.mod(prompts.size)
    prompts[index]
}

/**
 * Produces a metadata header followed by the text, which parseManualEntryText reads back.
 */
fun encodeManualEntryText(
    entryId: String,
    ownerAccountId: String,
    sectionId: String,
    text: String,
): String {
    val meta = buildMetaString(
        mapOf(
            "kind" to "manual",
            "entryId" to entryId,
            "owner" to ownerAccountId,
            "section" to sectionId,
        ),
        text,
    )
    return meta
}

/**
 * Missing metadata is filled from the fallbacks. A blank entryId gets a fresh random UUID on every
 * parse, so text without metadata does not keep a stable id across parses.
 */
internal fun parseManualEntryText(
    rawText: String,
    fallbackOwnerAccountId: String,
    fallbackSectionId: String,
): Pair<RelationshipHandbookManualMeta, String> {
    val (meta, body) = parseMetaString(rawText)
    val entryId = meta["entryId"].orEmpty().ifBlank { UUID.randomUUID().toString() }
    val owner = meta["owner"].orEmpty().ifBlank { fallbackOwnerAccountId }
    val section = meta["section"].orEmpty().ifBlank { fallbackSectionId }
    return RelationshipHandbookManualMeta(entryId, owner, section) to body
}

/**
 * The state is the lowercase enum name, which matches the wire strings, so PENDING_APPROVAL
 * becomes state=pending_approval. requestedBy and completedAt are omitted when they are null or
 * blank.
 */
fun encodeWishSourceLabel(
    meta: RelationshipHandbookWishMeta,
): String = buildList {
    add("kind=wish")
    add("state=${meta.state.name.lowercase(Locale.ROOT)}")
    meta.requestedByAccountId?.takeIf { it.isNotBlank() }?.let { add("requestedBy=$it") }
    meta.completedAt?.takeIf { it.isNotBlank() }?.let { add("completedAt=$it") }
}.joinToString(";")

fun parseWishSourceLabel(raw: String?): RelationshipHandbookWishMeta {
    if (raw.isNullOrBlank()) return RelationshipHandbookWishMeta()
    val parts = raw.split(*charArrayOf())
        .mapNotNull { part ->
            val equalsIndex = part.indexOf('=')
            // Parts with no key, no '=' sign or nothing after '=' are skipped. toMap keeps the
            // last value when a key repeats.
            if (equalsIndex <= 0 || equalsIndex >= part.lastIndex) return@mapNotNull null
            part.substring(0, equalsIndex).trim() to part.substring(equalsIndex + 1).trim()
        }
        .toMap()
    // The state is matched without regard to case, and a missing or unknown state defaults to
    // ACTIVE.
    return RelationshipHandbookWishMeta(
        state = when (parts["state"]?.lowercase(Locale.ROOT)) {
            "completed", "complete", "done", "fulfilled" -> RelationshipHandbookWishState.COMPLETED
            "pending_deletion" -> RelationshipHandbookWishState.PENDING_DELETION
            "pending_approval" -> RelationshipHandbookWishState.PENDING_APPROVAL
            "pending_completion" -> RelationshipHandbookWishState.PENDING_COMPLETION
            else -> RelationshipHandbookWishState.ACTIVE
        },
        requestedByAccountId = parts["requestedBy"],
        completedAt = parts["completedAt"],
    )
}

/**
 * A full instant is converted to a date in the device's default time zone, so the shown day can
 * differ from the UTC day. Otherwise the first ten characters are tried as a plain ISO date, and
 * if that fails they are returned as they stand.
 */
fun displayDateLabel(isoInstant: String?): String {
    if (isoInstant.isNullOrBlank()) return ""
    return runCatching {
        Instant.parse(isoInstant)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))
    }.getOrElse {
        runCatching {
            LocalDate.parse(isoInstant.take(10))
                .format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))
        }.getOrDefault(isoInstant.take(10))
    }
}

/**
 * The four section ids cycle, and mod keeps negative indices in range, so index 5 gives discomfort
 * and index -1 gives rituals.
 */
fun nextManualSectionId(index: Int): String =
    listOf("contact", "discomfort", "conflict", "rituals")[index.mod(4)]

/**
 * Keys are written in the map's iteration order, which mapOf keeps as insertion order, followed by
 * the suffix and then the body.
 */
private fun buildMetaString(
    values: Map<String, String>,
    body: String,
): String = buildString {
    append(HANDBOOK_META_PREFIX)
    append(
        values.entries.joinToString(";") { (key, value) ->
            "$key=${escapeMetaValue(value)}"
        },
    )
    append(HANDBOOK_META_SUFFIX)
    append(body)
}

/**
 * Text that does not start with the prefix is treated as a plain body with no metadata.
 */
private fun parseMetaString(rawText: String): Pair<Map<String, String>, String> {
    if (!rawText.startsWith(HANDBOOK_META_PREFIX)) {
        return emptyMap<String, String>() to rawText
    }
    // The header ends at the first occurrence of the suffix, and everything after it is returned
    // as the body.
    val suffixIndex = rawText.indexOf(HANDBOOK_META_SUFFIX)
    // The metadata section begins six characters into the text.
    if (suffixIndex <= 6) {
        return emptyMap<String, String>() to rawText
    }
    val metaRaw = rawText.substring(6, suffixIndex)
    val meta = metaRaw.split(*charArrayOf()).mapNotNull { part ->
        val equalsIndex = part.indexOf('=')
        // Parts with no key are skipped, and toMap keeps the last value when a key repeats.
        if (equalsIndex <= 0) return@mapNotNull null
        part.substring(0, equalsIndex) to unescapeMetaValue(part.substring(equalsIndex + 1))
    }.toMap()
    return meta to rawText.substring(suffixIndex + HANDBOOK_META_SUFFIX.length)
}

private fun escapeMetaValue(value: String): String =
    value
        .replace("%", "%25")
        .replace(";", "")
        .replace("=", "")
        .replace("]", "")

private fun unescapeMetaValue(value: String): String =
    value
        .replace("", "]")
        .replace("", "=")
        .replace("", ";")
        .replace("%25", "%")

private const val HANDBOOK_META_PREFIX = ""
private const val HANDBOOK_META_SUFFIX = "]]"
