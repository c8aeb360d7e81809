/*
 * Turns a list of chat messages into display rows and per-message decoration for a pair chat
 * screen. buildPairChatDisplayRows drops hidden co-reading cards, then walks the remaining items
 * in order, merging runs of same-type emotion pings from one sender into a single counted row that
 * keeps its outer neighbours. buildChatMessageDecorationModel takes an item with its previous and
 * next items and picks a cluster position, an HH:mm meta label and an optional timestamp
 * separator. Times are ISO instants parsed leniently, so blank or unparseable times drop labels
 * and break clusters rather than throwing.
 */
package com.pelvania.mobile.chat

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Read through TIMESTAMP_SEPARATOR_MINUTES: on the same local day a separator appears once the
 * truncated gap reaches this many minutes.
 */
const val ChatTimestampSeparatorWindowMinutes = 5L

/**
 * Read through CLUSTER_WINDOW_MINUTES: the gap is truncated to whole minutes and must be strictly
 * below this, so 2m59s clusters while 3m00s and 3m59s do not.
 */
const val ChatMessageClusterWindowMinutes = 3L

private const val CLUSTER_WINDOW_MINUTES = ChatMessageClusterWindowMinutes

private const val TIMESTAMP_SEPARATOR_MINUTES = ChatTimestampSeparatorWindowMinutes

/**
 * Zero or negative counts are lifted to 1 and so give null, the same as a single item; a count of
 * 3 gives "x3".
 */
fun interactionAggregateLabel(count: Int): String? {
    val safeCount = count.coerceAtLeast(1)
    return safeCount.takeIf { it > 1 }?.let { "x$it" }
}

/**
 * Blank covered ids are dropped first; an aggregated row covering ids a and b becomes
 * "chat-row:a:b".
 */
fun chatDisplayRowStableKey(row: PairChatDisplayRow): String {
    val mergedIds = row.coveredMessageIds.filter { it.isNotBlank() }
    if (mergedIds.isNotEmpty()) {
        return mergedIds.joinToString(prefix = "chat-row:", separator = ":")
    }
    // When chatMessageStableKey returns null the raw messageId is used.
    val messageId = chatMessageStableKey(row.item) ?: row.item.messageId
    return "chat-row:$messageId"
}

/**
 * Combines the kind (blank becomes "text"), the top-level MIME type ("image/png" gives "image",
 * none gives "none") and flag suffixes, e.g. "chat-row:text:none:interaction-group".
 */
fun chatDisplayRowContentType(row: PairChatDisplayRow): String {
    val item = row.item
    val mediaCategory = item.mediaMimeType?.substringBefore('/').orEmpty()
    val kind = item.kind.ifBlank { "text" }
    return buildString {
        append("chat-row:")
        append(kind)
        append(':')
        append(mediaCategory.ifBlank { "none" })
        if (row.interactionAggregateCount > 1) append(":interaction-group")
        if (item.callSummary != null) append(":call")
        if (item.timelineCard != null) append(":timeline")
    }
}

fun buildChatMessageDecorationModel(
    previousItem: ChatMessageItem?,
    item: ChatMessageItem,
    nextItem: ChatMessageItem?,
    currentAccountId: String?,
    zoneId: ZoneId = ZoneId.systemDefault(),
): ChatMessageDecorationModel {
    // Each neighbour is tested in time order, previous against item and item against next.
    val hasPrevious = previousItem != null && sameMessageCluster(previousItem, item, currentAccountId)
    val hasNext = nextItem != null && sameMessageCluster(item, nextItem, currentAccountId)
    // A link on both sides is MIDDLE, only backwards LAST, only forwards FIRST, none SINGLE.
    val clusterPosition =
        when {
            hasPrevious && hasNext -> ChatMessageClusterPosition.MIDDLE
            hasPrevious -> ChatMessageClusterPosition.LAST
            hasNext -> ChatMessageClusterPosition.FIRST
            else -> ChatMessageClusterPosition.SINGLE
        }
    val timeLabel = formatChatMessageMetaTimeLabel(item.createdAt, zoneId)
    val showTimestampSeparator = shouldShowTimestampSeparator(previousItem, item, zoneId)
    // The second argument is true only for SINGLE or LAST, the items that end a cluster; the third
    // is always false.
    return ChatMessageDecorationModel(
        clusterPosition,
        clusterPosition == ChatMessageClusterPosition.SINGLE ||
            clusterPosition == ChatMessageClusterPosition.LAST,
        false,
        showTimestampSeparator,
        if (showTimestampSeparator) {
            // The date is added only when the previous item falls on a different local date.
            formatChatTimestampSeparatorLabel(
                createdAt = item.createdAt,
                zoneId = zoneId,
                includeDate = timestampSeparatorNeedsDate(previousItem, item, zoneId),
            )
        } else {
            null
        },
        timeLabel,
    )
}

fun formatChatMessageMetaTimeLabel(
    createdAt: String?,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String? {
    // Missing or unparseable times give null instead of a label.
    val instant = parseInstantSafely(createdAt?.trim()) ?: return null
    val value = instant.atZone(zoneId).toLocalDateTime()
    // 24-hour, zero-padded, so 9:05 in the evening prints "21:05".
    return String.format("%02d:%02d", value.hour, value.minute)
}

/**
 * nowYear defaults to the current year in the given zone and decides whether the year is printed.
 */
fun formatChatTimestampSeparatorLabel(
    createdAt: String?,
    zoneId: ZoneId = ZoneId.systemDefault(),
    nowYear: Int = Instant.now().atZone(zoneId).year,
    includeDate: Boolean = false,
): String? {
    val instant = parseInstantSafely(createdAt?.trim()) ?: return null
    val value = instant.atZone(zoneId)
    val date = value.toLocalDate()
    val time = String.format("%02d:%02d", value.hour, value.minute)
    // Without a date only the HH:mm part is returned.
    if (!includeDate) return time

    // A date in nowYear shows month and day with the 月 and 日 markers before the time; any other
    // year is prefixed with the year and 年.
    return if (date.year == nowYear) {
        "${date.monthValue}月${date.dayOfMonth}日 $time"
    } else {
        "${date.year}年${date.monthValue}月${date.dayOfMonth}日 $time"
    }
}

/**
 * Builds a fixed bar pattern rotated by duration: the eight baseline values repeat across
 * barCount, starting further along for each full two seconds.
 */
fun buildVoiceWaveBarFractions(
    durationMs: Int?,
    barCount: Int = 16,
): List<Float> {
    if (barCount <= 0) return emptyList()

    val baseline = listOf(0.22f, 0.34f, 0.56f, 0.42f, 0.78f, 0.38f, 0.68f, 0.3f)
    // Null or negative durations give seed 0; 5000 ms gives seed 2, offset 2, so bars start 0.56,
    // 0.42, 0.78.
    val seed = (durationMs ?: 0).coerceAtLeast(0) / 2_000
    val offset = seed % baseline.size

    return List(barCount) { index ->
        baseline[(index + offset) % baseline.size]
    }
}

fun resolveChatMessageSenderIdentity(
    item: ChatMessageItem,
    currentAccountId: String?,
): ChatMessageSenderIdentity =
    when {
        // An ai-message is checked first, so it counts as PELVANIA even when its sender id matches
        // the current account.
        normalizedMessageKind(item) == "ai-message" -> ChatMessageSenderIdentity.PELVANIA
        item.isOwnMessage(currentAccountId) -> ChatMessageSenderIdentity.SELF
        else -> ChatMessageSenderIdentity.PARTNER
    }

/**
 * Either a recall timestamp or the exact, case-sensitive status "recalled" is enough.
 */
fun isRecalledMessage(item: ChatMessageItem): Boolean =
    item.recalledAt != null || item.status == "recalled"

fun buildPairChatDisplayRows(
    items: List<ChatMessageItem>,
    currentAccountId: String?,
): List<PairChatDisplayRow> {
    if (items.isEmpty()) {
        return emptyList()
    }
    // Collects trimmed, non-empty ids of co-reading result cards so matching in-progress cards can
    // be found.
    val publishedCoReadingCardIds =
        items.asSequence()
            .mapNotNull { item ->
                item.timelineCard
                    ?.takeIf { card -> card.type == ChatTimelineCardType.CO_READING_RESULT }
                    ?.cardId
                    ?.trim()
                    ?.takeIf { cardId -> cardId.isNotEmpty() }
            }
            .toSet()
    // Completed co-reading cards are hidden once their result card is in the list.
    val visibleItems =
        items.filter { item ->
            shouldDisplayPairChatItem(item, currentAccountId)
        }.filterNot { item ->
            val card = item.timelineCard ?: return@filterNot false
            // A co-reading card is removed only when its trimmed status equals "completed"
            // ignoring case and its trimmed id is in the result set; a null id keeps it.
            card.type == ChatTimelineCardType.CO_READING &&
                card.status.orEmpty().trim().equals("completed", ignoreCase = true) &&
                card.cardId?.trim()?.let { cardId ->
                    cardId in publishedCoReadingCardIds
                } == true
        }
    // Everything filtered away yields no rows.
    if (visibleItems.isEmpty()) {
        return emptyList()
    }
    return buildList {
        var index = 0
        while (index < visibleItems.size) {
            val item = visibleItems[index]
            val interactionType = displayInteractionType(item)
            // Aggregation needs a resolved interaction type; pings without one fall through to
            // single rows.
            if (normalizedMessageKind(item) == "emotion-ping" && interactionType != null) {
                val senderKey = interactionAggregateSenderKey(item, currentAccountId)
                var lastIndex = index
                // The run grows while the next item is also an emotion ping with the same
                // interaction type and the same sender key.
                while (
                    lastIndex + 1 < visibleItems.size &&
                    normalizedMessageKind(visibleItems[lastIndex + 1]) == "emotion-ping" &&
                    displayInteractionType(visibleItems[lastIndex + 1]) == interactionType &&
                    interactionAggregateSenderKey(
                        visibleItems[lastIndex + 1],
                        currentAccountId,
                    ) == senderKey
                ) {
                    lastIndex += 1
                }
                // The row shows the last item of the run; e.g. pings at indexes 2 to 4 give item
                // 4, previous 1, next 5, count 3 and the ids of items 2, 3 and 4.
                add(
                    PairChatDisplayRow(
                        item = visibleItems[lastIndex],
                        previousItem = visibleItems.getOrNull(index - 1),
                        nextItem = visibleItems.getOrNull(lastIndex + 1),
                        interactionAggregateCount = lastIndex - index + 1,
                        coveredMessageIds =
                            visibleItems.subList(index, lastIndex + 1).map { it.messageId },
                    ),
                )
                // Jumping past the run keeps each item in exactly one row.
                index = lastIndex + 1
            } else {
                // Neighbours here are the adjacent visible items, even when they sit inside an
                // aggregated run.
                add(
                    PairChatDisplayRow(
                        item = item,
                        previousItem = visibleItems.getOrNull(index - 1),
                        nextItem = visibleItems.getOrNull(index + 1),
                    ),
                )
                index += 1
            }
        }
    }
}

fun shouldDisplayPairChatItem(
    item: ChatMessageItem,
    currentAccountId: String?,
): Boolean {
    val timelineCard = item.timelineCard ?: return true
    return shouldDisplayPairChatTimelineCard(timelineCard, currentAccountId)
}

/**
 * Only co-reading cards are filtered; they stay visible when either account id is blank and
 * otherwise only for the account that acted.
 */
fun shouldDisplayPairChatTimelineCard(
    card: ChatTimelineCard,
    currentAccountId: String?,
): Boolean {
    if (card.type != ChatTimelineCardType.CO_READING) return true
    val actorAccountId = card.actorAccountId?.trim().orEmpty()
    val selfAccountId = currentAccountId?.trim().orEmpty()
    if (actorAccountId.isEmpty() || selfAccountId.isEmpty()) return true
    return actorAccountId == selfAccountId
}

private fun sameMessageCluster(
    previousItem: ChatMessageItem,
    currentItem: ChatMessageItem,
    currentAccountId: String?,
): Boolean {
    // Calls, timeline cards and recalled messages always stand alone.
    if (previousItem.callSummary != null || currentItem.callSummary != null) return false
    if (previousItem.timelineCard != null || currentItem.timelineCard != null) return false
    if (isRecalledMessage(previousItem) || isRecalledMessage(currentItem)) return false
    if (
        resolveChatMessageSenderIdentity(previousItem, currentAccountId) !=
        resolveChatMessageSenderIdentity(currentItem, currentAccountId)
    ) {
        return false
    }
    // A missing or unparseable time on either side breaks the cluster.
    val previousInstant = parseInstantSafely(previousItem.createdAt) ?: return false
    val currentInstant = parseInstantSafely(currentItem.createdAt) ?: return false
    // abs makes the check independent of the order of the two times.
    val diffMinutes = Duration.between(previousInstant, currentInstant).abs().toMinutes()
    return diffMinutes < CLUSTER_WINDOW_MINUTES
}

private fun shouldShowTimestampSeparator(
    previousItem: ChatMessageItem?,
    item: ChatMessageItem,
    zoneId: ZoneId,
): Boolean {
    // An item without a time never gets a separator.
    if (item.createdAt.isNullOrBlank()) return false
    val currentInstant = parseInstantSafely(item.createdAt) ?: return false
    // The first item, or one after an unparseable time, always gets a separator.
    val previousInstant = parseInstantSafely(previousItem?.createdAt) ?: return true
    val previousDate = previousInstant.atZone(zoneId).toLocalDate()
    val currentDate = currentInstant.atZone(zoneId).toLocalDate()
    // A change of local day forces a separator whatever the gap.
    if (previousDate != currentDate) return true
    return Duration.between(previousInstant, currentInstant).abs().toMinutes() >= TIMESTAMP_SEPARATOR_MINUTES
}

private fun timestampSeparatorNeedsDate(
    previousItem: ChatMessageItem?,
    item: ChatMessageItem,
    zoneId: ZoneId,
): Boolean {
    // Both dates must parse, so a separator on the first item shows the time only.
    val previousDate = parseInstantSafely(previousItem?.createdAt)?.atZone(zoneId)?.toLocalDate()
    val currentDate = parseInstantSafely(item.createdAt)?.atZone(zoneId)?.toLocalDate()
    return previousDate != null && currentDate != null && previousDate != currentDate
}

private fun parseInstantSafely(value: String?): Instant? {
    if (value.isNullOrBlank()) return null
    // Instant.parse expects ISO-8601 text in UTC ending in Z; any parse exception becomes null.
    return runCatching { Instant.parse(value.trim()) }.getOrNull()
}

/**
 * Kind comparisons elsewhere rely on this trimmed, lower-case form.
 */
private fun normalizedMessageKind(item: ChatMessageItem): String = item.kind.trim().lowercase()

/**
 * An explicit interactionType wins over one derived from kind and body.
 */
private fun displayInteractionType(item: ChatMessageItem): PairChatInteractionType? =
    item.interactionType ?: resolvePairChatInteractionType(item.kind, item.body)

/**
 * AI messages all share "pelvania"; others use "account:" plus the trimmed sender id, or the
 * lower-case identity name such as "partner" when the id is blank, so two partner pings without
 * ids still merge.
 */
private fun interactionAggregateSenderKey(
    item: ChatMessageItem,
    currentAccountId: String?,
): String {
    val senderIdentity = resolveChatMessageSenderIdentity(item, currentAccountId)
    return if (senderIdentity == ChatMessageSenderIdentity.PELVANIA) {
        "pelvania"
    } else {
        item.senderAccountId?.trim()?.takeIf { it.isNotEmpty() }?.let { "account:$it" }
            ?: senderIdentity.name.lowercase()
    }
}
