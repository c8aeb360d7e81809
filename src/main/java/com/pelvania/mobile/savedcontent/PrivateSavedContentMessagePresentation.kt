/*
 * Turns a list of saved messages into a display stream of message rows interleaved with date and
 * time separator rows. Each message gets a parsed send instant, an identity built from its
 * content, and a side relative to the current account. The messages are then sorted by time, with
 * unparsable times last and input order breaking ties. Duplicate identities get an occurrence
 * suffix so that every stable key is distinct. Each message's cluster position among its
 * neighbours decides whether its avatar shows, and a separator row goes before it when the local
 * day changes or at least five minutes have passed.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.chat.ChatMessageClusterPosition
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

data class PrivateSavedContentMessagePresentation(
    val message: PrivateSavedContentMessage,
    val stableKey: String,
    val side: PrivateSavedContentMessageSide,
    val clusterPosition: ChatMessageClusterPosition,
    val showAvatar: Boolean,
    val contentType: String,
)

/**
 * zoneId sets the day boundaries and the clock labels, and nowYear decides which date labels leave
 * out the year.
 */
fun buildPrivateSavedContentMessageStream(
    messages: List<PrivateSavedContentMessage>,
    currentAccountId: String?,
    zoneId: ZoneId = ZoneId.systemDefault(),
    nowYear: Int = Instant.now().atZone(zoneId).year,
): List<PrivateSavedContentMessageStreamItem> {
    if (messages.isEmpty()) return emptyList()

    val orderedMessages = messages.mapIndexed { index, message ->
        OrderedSavedContentMessage(
            message = message,
            originalIndex = index,
            instant = parseSavedContentInstant(message.sentAt),
            stableIdentity = savedContentMessageStableIdentity(message),
            side = resolveSavedContentMessageSide(message, currentAccountId),
        )
    }
        .sortedWith { left, right ->
            val instantComparison = compareValues(
                left.instant ?: Instant.MAX,
                right.instant ?: Instant.MAX,
            )
            // A sentAt that fails to parse compares as Instant.MAX, so that message sinks to the
            // end. Equal instants keep input order, so two unparsable messages at indices 3 and 1
            // come out as 1 then 3.
            if (instantComparison != 0) instantComparison
            else compareValues(left.originalIndex, right.originalIndex)
        }
    val occurrences = linkedMapOf<String, Int>()
    /**
     * merge stores 1 for a new identity and otherwise adds 1, following sorted order. The first
     * copy gets suffix 0 and an identical second copy gets suffix 1, for example
     * "saved-message:snapshot:abc:0" then "saved-message:snapshot:abc:1".
     */
    val stableMessages = orderedMessages.map { message ->
        val occurrence = occurrences.merge(message.stableIdentity, 1, Int::plus)!!
        message.copy(stableIdentity = "saved-message:${message.stableIdentity}:${occurrence - 1}")
    }

    /**
     * The capacity leaves room for one separator row per message.
     */
    return buildList(stableMessages.size * 2) {
        stableMessages.forEachIndexed { index, current ->
            val previous = stableMessages.getOrNull(index - 1)
            val next = stableMessages.getOrNull(index + 1)
            val previousFlowsWithCurrent = previous != null && previous.messagesShareCluster(current)
            val currentFlowsWithNext = next != null && current.messagesShareCluster(next)
            val clusterPosition = when {
                previousFlowsWithCurrent && currentFlowsWithNext -> ChatMessageClusterPosition.MIDDLE
                previousFlowsWithCurrent -> ChatMessageClusterPosition.LAST
                currentFlowsWithNext -> ChatMessageClusterPosition.FIRST
                else -> ChatMessageClusterPosition.SINGLE
            }
            // Only the last or lone message of a run shows the avatar, so a run of three shows it
            // once, on the third.
            val showAvatar = clusterPosition == ChatMessageClusterPosition.SINGLE ||
                clusterPosition == ChatMessageClusterPosition.LAST
            // The separator is appended before the message row so that it sits above the message
            // it labels.
            appendSavedContentTimestampRow(
                rows = this,
                previous = previous,
                current = current,
                zoneId = zoneId,
                nowYear = nowYear,
            )
            add(
                PrivateSavedContentMessageStreamItem.Message(
                    PrivateSavedContentMessagePresentation(
                        message = current.message,
                        stableKey = current.stableIdentity,
                        side = current.side,
                        clusterPosition = clusterPosition,
                        showAvatar = showAvatar,
                        contentType = savedContentMessageContentType(current.message),
                    ),
                ),
            )
        }
    }
}

/**
 * Role "you" gives MINE unless the current id and the sender id are both non-blank and differ, in
 * which case it gives OTHER; a blank id on either side gives MINE. Roles here are matched after
 * trimming but without lowercasing.
 */
fun resolveSavedContentMessageSide(
    message: PrivateSavedContentMessage,
    currentAccountId: String? = null,
): PrivateSavedContentMessageSide {
    return when (message.senderRole.trim()) {
        "you" -> {
            val currentId = currentAccountId?.trim().orEmpty()
            val senderAccountId = message.senderAccountId.trim()
            if (currentId.isNotEmpty() && senderAccountId.isNotEmpty() && senderAccountId != currentId) {
                PrivateSavedContentMessageSide.OTHER
            } else {
                PrivateSavedContentMessageSide.MINE
            }
        }
        "ai", "pelvania", "assistant" -> PrivateSavedContentMessageSide.AI
        else -> PrivateSavedContentMessageSide.OTHER
    }
}

/**
 * Two messages cluster only when their sides and sender identities match and both instants parsed
 * with a gap under three minutes. For example, 10:00 and 10:02:59 cluster, while 10:00 and 10:03
 * do not.
 */
private fun OrderedSavedContentMessage.messagesShareCluster(
    other: OrderedSavedContentMessage,
): Boolean {
    if (side != other.side) return false
    if (savedContentMessageSenderIdentity(message) != savedContentMessageSenderIdentity(other.message)) {
        return false
    }
    val left = instant ?: return false
    val right = other.instant ?: return false
    val delta = Duration.between(left, right).abs()
    return delta < Duration.ofMinutes(3)
}

private fun appendSavedContentTimestampRow(
    rows: MutableList<PrivateSavedContentMessageStreamItem>,
    previous: OrderedSavedContentMessage?,
    current: OrderedSavedContentMessage,
    zoneId: ZoneId,
    nowYear: Int,
) {
    // A message without a parsed instant gets no separator row.
    val instant = current.instant ?: return
    val date = instant.atZone(zoneId).toLocalDate()
    val previousInstant = previous?.instant
    val previousDate = previousInstant?.atZone(zoneId)?.toLocalDate()

    // The first timed message, and each message that falls on a new local day in zoneId, gets a
    // date row instead of a time row.
    if (previousInstant == null || previousDate == null || previousDate != date) {
        rows += PrivateSavedContentMessageStreamItem.DateSeparator(
            stableKey = "date:$date",
            label = savedContentDateLabel(date, nowYear),
        )
        return
    }

    // Within the same day, a gap of five minutes or more adds a time row keyed by the instant. For
    // example, 09:00 followed by 09:05 gives a "09:05" row, while 09:00 followed by 09:04 gives
    // none.
    val delta = Duration.between(previousInstant, instant).abs()
    if (delta >= Duration.ofMinutes(5)) {
        rows += PrivateSavedContentMessageStreamItem.TimeSeparator(
            stableKey = "time:$instant",
            label = savedContentTimeLabel(instant, zoneId),
        )
    }
}

private fun savedContentMessageStableIdentity(
    message: PrivateSavedContentMessage,
): String {
    // A non-blank trimmed snapshotId alone decides the identity. Otherwise the sender fields,
    // source kind, send time, body and media fields are joined, so messages that differ in any of
    // them get different identities.
    message.snapshotId?.trim()?.takeIf { it.isNotEmpty() }?.let { return "snapshot:$it" }

    return listOf(
        message.senderRole.trim().lowercase(Locale.ROOT),
        message.senderAccountId.trim(),
        message.senderLabel.trim(),
        message.sourceKind.trim().lowercase(Locale.ROOT),
        message.sentAt.trim(),
        message.body,
        message.mediaUrl.orEmpty(),
        message.mediaMimeType.orEmpty(),
        message.mediaWidth?.toString().orEmpty(),
        message.mediaHeight?.toString().orEmpty(),
        message.fileName.orEmpty(),
    )
        .joinToString(KEY_SEPARATOR)
}

private fun savedContentMessageSenderIdentity(
    message: PrivateSavedContentMessage,
): String {
    val role = message.senderRole.trim().lowercase(Locale.ROOT)
    val accountId = message.senderAccountId.trim()
    val label = message.senderLabel.trim()
    // All "you" messages count as one sender, and the three assistant roles map to "pelvania".
    // Other roles are keyed by account id, then by label, then by the role alone, with "unknown"
    // when all three are blank.
    return when {
        role == "you" -> "you"
        role == "pelvania" || role == "ai" || role == "assistant" -> "pelvania"
        accountId.isNotEmpty() -> "$role:account:$accountId"
        label.isNotEmpty() -> "$role:label:$label"
        else -> role.ifEmpty { "unknown" }
    }
}

private fun savedContentMessageContentType(
    message: PrivateSavedContentMessage,
): String {
    // sourceKind is compared after trimming and lowercasing, and any other kind, including blank,
    // counts as text.
    return when (message.sourceKind.trim().lowercase(Locale.ROOT)) {
        "image" -> "message_image"
        "video" -> "message_video"
        else -> "message_text"
    }
}

private fun savedContentDateLabel(
    date: LocalDate,
    nowYear: Int,
): String {
    // A date in nowYear shows only the month and day, while a date in any other year puts the year
    // in front.
    return if (date.year == nowYear) {
        "${date.monthValue}月${date.dayOfMonth}日"
    } else {
        "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
    }
}

private fun savedContentTimeLabel(
    instant: Instant,
    zoneId: ZoneId,
): String {
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
    return instant.atZone(zoneId).format(formatter)
}

private fun parseSavedContentInstant(value: String): Instant? {
    // ISO instant text is tried first, then offset date-time text such as
    // "2020-01-01T10:00+09:00". Blank or unparsable text gives null.
    val text = value.trim().ifEmpty { return null }
    return runCatching { Instant.parse(text) }
        .recoverCatching { OffsetDateTime.parse(text).toInstant() }
        .getOrNull()
}

/**
 * The control character placed between identity fields when they are joined.
 */
private const val KEY_SEPARATOR = "\u001F"
