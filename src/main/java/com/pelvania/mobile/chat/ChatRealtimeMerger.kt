/*
 * Deduplicates a combined list of chat messages and returns it in chronological order. merge walks
 * the existing items and then the incoming ones. It uses three index maps to find earlier entries
 * that share a message id, a client message id or a typed timeline card key, and folds every match
 * into the lowest matching position through mergeItems. mergeItems picks a base copy by send state
 * and the pending prefix, keeps the sticky states read, recalled and sent, fills gaps from the
 * other copies, and merges timeline cards by version. The index maps hold positions in the working
 * list, so they are rebuilt whenever entries are removed, and sortOldestFirst sets the final
 * order.
 */
package com.pelvania.mobile.chat

import java.time.Instant

/**
 * Has no fields; every merge call builds its own list and maps, so nothing carries over between
 * calls.
 */
class ChatRealtimeMerger
{
    fun merge(
        existing: List<ChatMessageItem>,
        incoming: List<ChatMessageItem>
    ): List<ChatMessageItem>
    {
        val merged = mutableListOf<ChatMessageItem>()
        // Each map goes from a key to positions in merged. One position is listed under many keys,
        // and one key can list several positions once a later item links two entries that were
        // separate until then.
        val byMessageId = mutableMapOf<String, MutableSet<Int>>()
        val byClientMessageId = mutableMapOf<String, MutableSet<Int>>()
        val byTimelineCard = mutableMapOf<String, MutableSet<Int>>()

        // Existing items come first, so when they match incoming ones they hold the lower
        // positions and become merge targets. Duplicates inside either list are also collapsed
        // against each other.
        for (item in existing + incoming)
        {
            val indexes = findExistingIndexes(
                byMessageId = byMessageId,
                byClientMessageId = byClientMessageId,
                byTimelineCard = byTimelineCard,
                merged = merged,
                item = item
            )
            // No earlier entry shares any key, so the item gets a new position and its keys point
            // there.
            if (indexes.isEmpty())
            {
                val index = merged.size
                merged += item
                register(byMessageId, byClientMessageId, byTimelineCard, item, index)
                continue
            }

            // Indexes arrive sorted ascending, so the target is the earliest matching entry. For
            // matches [1, 4], entry 4 is folded into entry 1, the item is folded in last, and
            // entry 4 is then removed.
            val targetIndex = indexes.first()
            var mergedItem = merged[targetIndex]
            // The current item is merged last as the incoming argument, so mergeItems treats it as
            // the newer copy in its incoming-first fallbacks and ties.
            indexes.drop(1).forEach { duplicateIndex ->
                mergedItem = mergeItems(mergedItem, merged[duplicateIndex])
            }
            mergedItem = mergeItems(mergedItem, item)
            merged[targetIndex] = mergedItem

            // With one match no positions move, so registering at the same index only adds keys
            // the merged item gained. Keys that no longer apply, such as a card key after a recall
            // cleared the card, stay in the maps and are filtered out later.
            if (indexes.size == 1)
            {
                register(byMessageId, byClientMessageId, byTimelineCard, mergedItem, targetIndex)
                continue
            }

            // Positions are removed from highest to lowest so each removeAt leaves the
            // still-pending lower positions in place. The target is the lowest index, so it is
            // never shifted.
            indexes.drop(1)
                .sortedDescending()
                .forEach(merged::removeAt)
            // Every entry after a removed one moved down, so the maps are cleared and rebuilt from
            // the whole list instead of being patched.
            rebuildIndexes(byMessageId, byClientMessageId, byTimelineCard, merged)
        }
        return sortOldestFirst(merged)
    }

    private fun register(
        byMessageId: MutableMap<String, MutableSet<Int>>,
        byClientMessageId: MutableMap<String, MutableSet<Int>>,
        byTimelineCard: MutableMap<String, MutableSet<Int>>,
        item: ChatMessageItem,
        index: Int
    )
    {
        // Keys come from the all-ids helpers, which are trimmed and have blanks dropped. An item
        // with no key of any kind is never found by a later item and stays separate.
        allMessageIds(item).forEach { messageId ->
            byMessageId.getOrPut(messageId) { mutableSetOf() }.add(index)
        }
        allClientMessageIds(item).forEach { clientMessageId ->
            byClientMessageId.getOrPut(clientMessageId) { mutableSetOf() }.add(index)
        }
        allTimelineCardIds(item).forEach { cardKey ->
            byTimelineCard.getOrPut(cardKey) { mutableSetOf() }.add(index)
        }
    }

    private fun rebuildIndexes(
        byMessageId: MutableMap<String, MutableSet<Int>>,
        byClientMessageId: MutableMap<String, MutableSet<Int>>,
        byTimelineCard: MutableMap<String, MutableSet<Int>>,
        merged: List<ChatMessageItem>
    )
    {
        byMessageId.clear()
        byClientMessageId.clear()
        byTimelineCard.clear()
        merged.forEachIndexed { index, item ->
            register(byMessageId, byClientMessageId, byTimelineCard, item, index)
        }
    }

    private fun findExistingIndexes(
        byMessageId: Map<String, Set<Int>>,
        byClientMessageId: Map<String, Set<Int>>,
        byTimelineCard: Map<String, Set<Int>>,
        merged: List<ChatMessageItem>,
        item: ChatMessageItem
    ): List<Int>
    {
        // A linked set drops positions reached through more than one key.
        val candidates = linkedSetOf<Int>()
        allMessageIds(item).forEach { messageId ->
            candidates += byMessageId[messageId].orEmpty()
        }
        allClientMessageIds(item).forEach { clientMessageId ->
            candidates += byClientMessageId[clientMessageId].orEmpty()
        }
        allTimelineCardIds(item).forEach { cardKey ->
            candidates += byTimelineCard[cardKey].orEmpty()
        }
        // The filter removes out-of-range positions and entries that no longer share a key with
        // the item, which guards against stale map entries. Sorting puts the lowest position first
        // for merge.
        return candidates
            .filter { it in merged.indices && sameMessage(merged[it], item) }
            .sorted()
    }

    // One shared key of any kind is enough. Message ids are compared only with message ids, and
    // client ids only with client ids.
    private fun sameMessage(left: ChatMessageItem, right: ChatMessageItem): Boolean
    {
        allMessageIds(left).forEach { messageId ->
            if (messageId in allMessageIds(right)) return true
        }
        allClientMessageIds(left).forEach { clientMessageId ->
            if (clientMessageId in allClientMessageIds(right)) return true
        }
        return allTimelineCardIds(left).any { it in allTimelineCardIds(right) }
    }

    // Blank or whitespace-only ids become null, so they never act as keys.
    private fun normalizedMessageId(item: ChatMessageItem?): String? =
        item?.messageId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    private fun normalizedClientMessageId(item: ChatMessageItem?): String? =
        item?.clientMessageId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    // The primary id comes first, then the aliases. The linked set keeps that order and drops
    // repeats.
    private fun allMessageIds(item: ChatMessageItem?): Set<String>
    {
        if (item == null) return emptySet()
        val ids = linkedSetOf<String>()
        normalizedMessageId(item)?.let(ids::add)
        item.messageIdAliases.forEach { alias ->
            alias.trim().takeIf { it.isNotEmpty() }?.let(ids::add)
        }
        return ids
    }

    private fun allClientMessageIds(item: ChatMessageItem?): Set<String>
    {
        if (item == null) return emptySet()
        val ids = linkedSetOf<String>()
        normalizedClientMessageId(item)?.let(ids::add)
        item.clientMessageIdAliases.forEach { alias ->
            alias.trim().takeIf { it.isNotEmpty() }?.let(ids::add)
        }
        return ids
    }

    // The key joins the card type name and the trimmed cardId, so " 42 " on a card of type X gives
    // "X:42". Cards of different types with the same id never match, and a card without an id
    // gives no key.
    private fun allTimelineCardIds(item: ChatMessageItem?): Set<String>
    {
        val card = item?.timelineCard ?: return emptySet()
        val cardId = card.cardId?.trim()?.takeIf { it.isNotEmpty() } ?: return emptySet()
        return setOf("${card.type.name}:${cardId}")
    }

    private fun mergeItems(
        existing: ChatMessageItem,
        incoming: ChatMessageItem
    ): ChatMessageItem
    {
        // The newer copy by version or activity; it is used only for the ordering fields at the
        // end of the copy call.
        val state = newerProjection(existing, incoming)
        // Copy whose content wins when both sides carry a value.
        val base =
            if (existing.sendState == "sent" &&
                incoming.sendState == "sent" &&
                existing.localAttachmentPath.isNullOrBlank() &&
                !incoming.localAttachmentPath.isNullOrBlank())
            {
                // Both copies are sent and only incoming has a local attachment path, so existing
                // stays the base. The incoming path still reaches the result through the
                // localAttachmentPath fallback chain.
                existing
            }
            else if (existing.sendState == "sent" && incoming.sendState != "sent")
            {
                existing
            }
            else if (incoming.sendState == "sent" && existing.sendState != "sent")
            {
                incoming
            }
            else if (existing.messageId.startsWith("pending-") && !incoming.messageId.startsWith("pending-"))
            {
                // When send state does not decide, a copy whose id lacks the "pending-" prefix
                // wins over one that has it.
                incoming
            }
            else if (incoming.messageId.startsWith("pending-") && !existing.messageId.startsWith("pending-"))
            {
                existing
            }
            else
            {
                // Otherwise incoming is the base, so the later copy's content wins by default.
                incoming
            }

        val recalledStatus = "recalled"
        val sentState = "sent"
        // "read" is sticky: if either copy is read, the result stays read. Otherwise incoming's
        // value is used unless it is blank.
        val readState =
            if (incoming.readState == "read" || existing.readState == "read")
            {
                "read"
            }
            else
            {
                incoming.readState.ifBlank { existing.readState }
            }

        // A timestamp from a copy marked read is preferred, checking incoming first. Then any
        // non-blank value is used, incoming first, and otherwise existing's value, which may be
        // null or blank.
        val readAt =
            if (incoming.readState == "read" && !incoming.readAt.isNullOrBlank())
            {
                incoming.readAt
            }
            else if (existing.readState == "read" && !existing.readAt.isNullOrBlank())
            {
                existing.readAt
            }
            else if (!incoming.readAt.isNullOrBlank())
            {
                incoming.readAt
            }
            else
            {
                existing.readAt
            }
        // A recall is sticky: once either copy is recalled, a later copy cannot undo it.
        val status =
            if (incoming.status == recalledStatus || existing.status == recalledStatus)
            {
                recalledStatus
            }
            else
            {
                incoming.status.ifBlank { existing.status }
            }
        // "sent" is sticky in the same way, so a late local copy with a different state cannot
        // move a sent message back.
        val sendState =
            if (incoming.sendState == sentState || existing.sendState == sentState)
            {
                sentState
            }
            else
            {
                incoming.sendState.ifBlank { existing.sendState }
            }
        // Incoming's non-blank recall time wins, then existing's.
        val recalledAt =
            if (!incoming.recalledAt.isNullOrBlank())
            {
                incoming.recalledAt
            }
            else if (!existing.recalledAt.isNullOrBlank())
            {
                existing.recalledAt
            }
            else
            {
                base.recalledAt
            }

        val recalledByAccountId =
            if (!incoming.recalledByAccountId.isNullOrBlank())
            {
                incoming.recalledByAccountId
            }
            else if (!existing.recalledByAccountId.isNullOrBlank())
            {
                existing.recalledByAccountId
            }
            else
            {
                base.recalledByAccountId
            }

        // A recall clears the timeline card, media, interaction and call summary, and replaces the
        // body. fileName, durationMs and mediaSource are kept.
        val isStateRecalled = status == recalledStatus

        val timelineCard =
            if (isStateRecalled)
            {
                null
            }
            else
            {
                mergeTimelineCards(
                    base.timelineCard,
                    existing.timelineCard,
                    incoming.timelineCard)
            }
        // These are the union of every id seen on base, existing and incoming, so later lookups
        // still match any of them.
        val mergedMessageIds = allMessageIds(base) + allMessageIds(existing) + allMessageIds(incoming)
        val mergedClientMessageIds =
            allClientMessageIds(base) + allClientMessageIds(existing) + allClientMessageIds(incoming)
        // The primary id is base's trimmed id, then existing's, then incoming's. If all are blank,
        // base's raw messageId is kept as is.
        val collapsedMessageId = normalizedMessageId(base)
            ?: normalizedMessageId(existing)
            ?: normalizedMessageId(incoming)
            ?: base.messageId
        // This can be null when no copy has a client id; every client id then stays in the
        // aliases.
        val collapsedClientMessageId =
            normalizedClientMessageId(base)
                ?: normalizedClientMessageId(existing)
                ?: normalizedClientMessageId(incoming)

        // Fields not named here, such as createdAt, come from base unchanged. The aliases are the
        // merged ids minus the chosen primary. Ordering fields come from the newer copy; for
        // example, existing with stateVersion 7 and activitySequence 10 beats incoming with
        // version 5 and sequence 12, so the result keeps sequence 10.
        return base.copy(
            messageId = collapsedMessageId,
            clientMessageId = collapsedClientMessageId,
            senderAccountId = incoming.senderAccountId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: existing.senderAccountId
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                ?: base.senderAccountId
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() },
            senderType = incoming.senderType
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotEmpty() }
                ?: existing.senderType
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.isNotEmpty() }
                ?: base.senderType
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.isNotEmpty() },
            body = if (status == recalledStatus) "Message recalled" else base.body,
            status = status,
            sendState = sendState,
            readState = readState,
            readAt = readAt,
            recalledAt = recalledAt,
            recalledByAccountId = recalledByAccountId,
            mediaKey = if (isStateRecalled) null else base.mediaKey ?: existing.mediaKey ?: incoming.mediaKey,
            mediaMimeType = if (isStateRecalled) null else base.mediaMimeType ?: existing.mediaMimeType ?: incoming.mediaMimeType,
            mediaSignedUrl = if (isStateRecalled) null else base.mediaSignedUrl ?: existing.mediaSignedUrl ?: incoming.mediaSignedUrl,
            localAttachmentPath = if (isStateRecalled) null else base.localAttachmentPath ?: existing.localAttachmentPath ?: incoming.localAttachmentPath,
            fileName = base.fileName ?: existing.fileName ?: incoming.fileName,
            durationMs = base.durationMs ?: existing.durationMs ?: incoming.durationMs,
            mediaSource = base.mediaSource ?: existing.mediaSource ?: incoming.mediaSource,
            interactionType = if (isStateRecalled) null else base.interactionType ?: existing.interactionType ?: incoming.interactionType,
            interactionSource = if (isStateRecalled) null else base.interactionSource ?: existing.interactionSource ?: incoming.interactionSource,
            callSummary = if (isStateRecalled) null else base.callSummary ?: existing.callSummary ?: incoming.callSummary,
            timelineCard = timelineCard,
            originalAppendSequence =
                state.originalAppendSequence ?: existing.originalAppendSequence ?: incoming.originalAppendSequence,
            lastActivityAt = state.lastActivityAt ?: existing.lastActivityAt ?: incoming.lastActivityAt,
            lastActivityActorAccountId =
                state.lastActivityActorAccountId ?: existing.lastActivityActorAccountId ?: incoming.lastActivityActorAccountId,
            activitySequence =
                state.activitySequence ?: existing.activitySequence ?: incoming.activitySequence,
            stateVersion =
                state.stateVersion ?: existing.stateVersion ?: incoming.stateVersion,
            messageIdAliases = mergedMessageIds - collapsedMessageId,
            clientMessageIdAliases =
                if (collapsedClientMessageId == null) mergedClientMessageIds
                else mergedClientMessageIds - collapsedClientMessageId,
        )
    }

    private fun newerProjection(
        left: ChatMessageItem,
        right: ChatMessageItem
    ): ChatMessageItem
    {
        val leftVersion = left.stateVersion
        val rightVersion = right.stateVersion
        // Version decides whenever either copy has one, and a copy with a version beats one
        // without. On equal versions left, the existing copy, wins.
        if (leftVersion != null || rightVersion != null)
        {
            return if (leftVersion == null || rightVersion != null && rightVersion > leftVersion)
                right
            else
                left
        }

        // This is reached only if neither copy has a version. When left has no activity sequence,
        // right wins even if right has none either; on equal sequences left wins.
        val leftActivity = left.activitySequence
        val rightActivity = right.activitySequence
        return if (leftActivity == null || rightActivity != null && rightActivity > leftActivity) right else left
    }

    private fun mergeTimelineCards(
        base: ChatTimelineCard?,
        existing: ChatTimelineCard?,
        incoming: ChatTimelineCard?
    ): ChatTimelineCard?
    {
        // base is the same object as existing or incoming, so its card appears twice in this list.
        val candidates = listOfNotNull(base, existing, incoming)
        if (candidates.isEmpty()) return null

        val primary = selectNewestCard(candidates)

        // The identity filter removes every occurrence of the primary, including the duplicate
        // that came through base.
        val fallbacks = candidates.filter { it !== primary }
        // If the primary carries a version or activity sequence, its empty participant list and
        // action set count as real and are not filled from the other cards.
        val hasAuthoritativeVersion =
            primary.stateVersion != null ||
            primary.activitySequence != null
        // Each nullable field takes the primary's value and otherwise the first non-null value
        // among the fallbacks, in the order base, existing, incoming.
        return primary.copy(
            title = primary.title ?: fallbacks.firstNotNullOfOrNull { it.title },
            body = primary.body ?: fallbacks.firstNotNullOfOrNull { it.body },
            cardId = primary.cardId ?: fallbacks.firstNotNullOfOrNull { it.cardId },
            status = primary.status ?: fallbacks.firstNotNullOfOrNull { it.status },
            entrySource = primary.entrySource ?: fallbacks.firstNotNullOfOrNull { it.entrySource },
            spaceId = primary.spaceId ?: fallbacks.firstNotNullOfOrNull { it.spaceId },
            actorAccountId = primary.actorAccountId ?: fallbacks.firstNotNullOfOrNull { it.actorAccountId },
            decisionWheelParticipants =
                mergeParticipants(primary, fallbacks, hasAuthoritativeVersion),
            decisionWheelResultAccountId =
                primary.decisionWheelResultAccountId
                    ?: fallbacks.firstNotNullOfOrNull { it.decisionWheelResultAccountId },
            decisionWheelGeneratedAt =
                primary.decisionWheelGeneratedAt
                    ?: fallbacks.firstNotNullOfOrNull { it.decisionWheelGeneratedAt },
            decisionWheelRandomMethod =
                primary.decisionWheelRandomMethod
                    ?: fallbacks.firstNotNullOfOrNull { it.decisionWheelRandomMethod },
            decisionWheelAnimationPlayback =
                primary.decisionWheelAnimationPlayback
                    ?: fallbacks.firstNotNullOfOrNull { it.decisionWheelAnimationPlayback },
            decisionWheelRecallAllowed =
                primary.decisionWheelRecallAllowed
                    ?: fallbacks.firstNotNullOfOrNull { it.decisionWheelRecallAllowed },
            lifecycleStatus = primary.lifecycleStatus ?: fallbacks.firstNotNullOfOrNull { it.lifecycleStatus },
            contentAvailability =
                primary.contentAvailability ?: fallbacks.firstNotNullOfOrNull { it.contentAvailability },
            lastActivityAt = primary.lastActivityAt ?: fallbacks.firstNotNullOfOrNull { it.lastActivityAt },
            lastActivityActorAccountId =
                primary.lastActivityActorAccountId ?: fallbacks.firstNotNullOfOrNull { it.lastActivityActorAccountId },
            originalAppendSequence =
                primary.originalAppendSequence ?: fallbacks.firstNotNullOfOrNull { it.originalAppendSequence },
            activitySequence = primary.activitySequence ?: fallbacks.firstNotNullOfOrNull { it.activitySequence },
            stateVersion = primary.stateVersion ?: fallbacks.firstNotNullOfOrNull { it.stateVersion },
            allowedActions =
                if (hasAuthoritativeVersion) primary.allowedActions
                else mergeActions(primary, fallbacks),
            updatedAt = primary.updatedAt ?: fallbacks.firstNotNullOfOrNull { it.updatedAt },
            completedAt = primary.completedAt ?: fallbacks.firstNotNullOfOrNull { it.completedAt })
    }

    // When compareCards returns 0, the higher list index wins, so on equal keys incoming's card
    // beats existing's.
    private fun selectNewestCard(candidates: List<ChatTimelineCard>): ChatTimelineCard =
        candidates
            .withIndex()
            .maxWithOrNull { left, right ->
                compareCards(left.value, right.value).takeIf { it != 0 }
                    ?: left.index.compareTo(right.index)
            }
            ?.value ?: candidates.last()

    // Compares stateVersion first, then activitySequence, then lastActivityAt (or updatedAt when
    // it is absent) parsed as an instant. For example, version 2 against no version ranks the
    // first card higher before activity is looked at.
    private fun compareCards(left: ChatTimelineCard, right: ChatTimelineCard): Int
    {
        val versionCompare = compareNullableLong(left.stateVersion, right.stateVersion)
        if (versionCompare != 0) return versionCompare
        val activityCompare = compareNullableLong(left.activitySequence, right.activitySequence)
        if (activityCompare != 0) return activityCompare
        return compareNullableInstant(
            left.lastActivityAt ?: left.updatedAt,
            right.lastActivityAt ?: right.updatedAt)
    }

    // A null ranks below any value, so a card with a number beats one without.
    private fun compareNullableLong(left: Long?, right: Long?): Int = when
    {
        left == null && right == null -> 0
        left == null -> -1
        right == null -> 1
        else -> left.compareTo(right)
    }

    // Strings that are missing or fail to parse count as null and rank lowest.
    private fun compareNullableInstant(left: String?, right: String?): Int
    {
        val leftInstant = parseTimestamp(left)
        val rightInstant = parseTimestamp(right)
        return when
        {
            leftInstant == null && rightInstant == null -> 0
            leftInstant == null -> -1
            rightInstant == null -> 1
            else -> leftInstant.compareTo(rightInstant)
        }
    }

    // The flag passed in is hasAuthoritativeVersion. When it is set and the primary has no
    // participants, the result is empty rather than borrowed.
    private fun mergeParticipants(
        primary: ChatTimelineCard,
        fallbacks: List<ChatTimelineCard>,
        hasCanonicalVersion: Boolean
    ): List<ChatDecisionWheelParticipant> =
        when
        {
            primary.decisionWheelParticipants.isNotEmpty() -> primary.decisionWheelParticipants
            hasCanonicalVersion -> emptyList()
            else -> fallbacks
                .firstOrNull { it.decisionWheelParticipants.isNotEmpty() }
                ?.decisionWheelParticipants
                ?: emptyList()
        }

    // Used only when the primary has no version or activity sequence; it borrows the first
    // non-empty action set.
    private fun mergeActions(
        primary: ChatTimelineCard,
        fallbacks: List<ChatTimelineCard>
    ): Set<String> =
        if (primary.allowedActions.isNotEmpty()) primary.allowedActions
        else fallbacks
            .firstOrNull { it.allowedActions.isNotEmpty() }
            ?.allowedActions
            ?: emptySet()

    // Ordering keys in turn: activity sequence, with items lacking one placed after the rest, then
    // createdAt, with missing or unparseable ones placed last, then the original position. The
    // position tie-break keeps merge order for equal keys.
    private fun sortOldestFirst(items: List<ChatMessageItem>): List<ChatMessageItem> =
        items
            .withIndex()
            .sortedWith { left, right ->
                val leftSequence = canonicalActivitySequence(left.value)
                val rightSequence = canonicalActivitySequence(right.value)
                // Sorts ascending with nulls last, so sequences 5, null, 2 come out in the order
                // 2, 5, null.
                val sequenceCompare = nullsLast<Long>().compare(leftSequence, rightSequence)
                if (sequenceCompare != 0) return@sortedWith sequenceCompare

                val leftCreatedAt = parseTimestamp(left.value.createdAt)
                val rightCreatedAt = parseTimestamp(right.value.createdAt)
                val compareTo = nullsLast<Instant>().compare(leftCreatedAt, rightCreatedAt)
                if (compareTo != 0) compareTo else left.index.compareTo(right.index)
            }
            .map { it.value }

    // The item's own sequence takes precedence over its timeline card's.
    private fun canonicalActivitySequence(item: ChatMessageItem): Long? =
        item.activitySequence ?: item.timelineCard?.activitySequence

    // Instant.parse expects an ISO-8601 instant ending in Z, so offsets in other forms fail. The
    // input is trimmed first, and a blank or malformed value gives null through runCatching.
    private fun parseTimestamp(createdAt: String?): Instant? =
        runCatching {
            createdAt?.trim()?.takeIf { it.isNotEmpty() }?.let(Instant::parse)
        }.getOrNull()
}
