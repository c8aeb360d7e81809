/*
 * Converts Companion Probe thread details and reflection timeline responses into UI entry
 * contracts and UI items. Along the way it checks that each session, message and reply candidate
 * belongs to the thread or session it arrived with, and throws CompanionProbeContractException
 * when one does not. For a thread with no session, the entry mode comes from its reflection access
 * and status. Once a session exists, writability comes from the thread status, the session state
 * and canWrite together. It also normalizes probe bodies and reflection text (CRLF to LF, trim,
 * NFC) and limits bodies by an approximate grapheme count that nextGraphemeIndex computes one
 * cluster at a time.
 */
package com.pelvania.mobile.companionprobe

import java.text.Normalizer

/**
 * The limit is compared against countCompanionProbeBodyGraphemes, not String.length, so a joined
 * emoji sequence or a flag pair counts as one.
 */
private const val MAX_PROBE_BODY_GRAPHEMES = 150

/**
 * The limit is measured in UTF-16 chars (String.length), so a surrogate-pair emoji uses two of the
 * 4,000.
 */
private const val MAX_REFLECTION_TEXT_LENGTH = 4_000

private const val COMPANION_PROBE_REFLECTION_TITLE = "探探 · 聆伴"

/**
 * Builds the entry before any session is loaded, so both session ids are null and canSendMessage
 * is false. It throws if the trimmed thread id is blank, or if access is AVAILABLE or OPEN on a
 * thread that is not ACTIVE. NONE and READ_ONLY are accepted for any status.
 */
fun CompanionProbeThreadDetail.toCompanionProbeReflectionEntryContract(): CompanionProbeReflectionEntryContract {
    val probeThreadId = requireCompanionProbeThreadId(thread.id)

    val activeThread = thread.status == CompanionProbeThreadStatus.ACTIVE

    val mode = when (reflectionAccess) {
        CompanionProbeReflectionAccess.NONE -> CompanionProbeReflectionEntryMode.HIDDEN

        CompanionProbeReflectionAccess.AVAILABLE -> {
            // A non-active thread with AVAILABLE access is rejected as inconsistent data; it is
            // not downgraded to read-only.
            if (!activeThread) {
                throw CompanionProbeContractException(
                    "Companion Probe reflection session can only be created for an active probe thread.",
                )
            }

            CompanionProbeReflectionEntryMode.CAN_CREATE
        }

        CompanionProbeReflectionAccess.OPEN -> {
            if (!activeThread) {
                throw CompanionProbeContractException(
                    "Companion Probe reflection session can only be writable for an active probe thread.",
                )
            }

            CompanionProbeReflectionEntryMode.OPEN_EXISTING
        }

        CompanionProbeReflectionAccess.READ_ONLY -> {
            CompanionProbeReflectionEntryMode.READ_ONLY_HISTORY
        }
    }

    // canNavigate is false only for HIDDEN, and canCreateSession is true only for CAN_CREATE. For
    // example, OPEN on an active thread gives OPEN_EXISTING with navigation allowed and creation
    // not offered.
    return CompanionProbeReflectionEntryContract(
        title = COMPANION_PROBE_REFLECTION_TITLE,
        probeThreadId = probeThreadId,
        reflectionSessionId = null,
        agentSessionId = null,
        mode = mode,
        canNavigate = mode != CompanionProbeReflectionEntryMode.HIDDEN,
        canCreateSession =
            mode == CompanionProbeReflectionEntryMode.CAN_CREATE,
        canSendMessage = false,
    )
}

/**
 * Order matters: the session is checked against the thread, then the entry is built, then items
 * are mapped in their given order. If any item fails its check, the whole conversion throws, so a
 * partial list is never returned. nextCursor and hasMore are passed through unchanged.
 */
fun CompanionProbeReflectionTimelineResponse.toCompanionProbeReflectionUiModel():
    CompanionProbeReflectionUiModel {
    // This compares the untrimmed ids exactly, so a thread id with surrounding whitespace fails
    // here even though requireCompanionProbeThreadId would accept it.
    checkCompanionProbeUiContract(
        session.probeThreadId == thread.id,
    ) {
        "Companion Probe reflection session must belong to the response probe thread."
    }

    val entry = thread.toCompanionProbeReflectionEntryContract(session)

    val timelineItems = items.map { item ->
        item.toCompanionProbeReflectionUiItem(
            thread = thread,
            session = session,
        )
    }

    return CompanionProbeReflectionUiModel(
        entry = entry,
        thread = thread,
        session = session,
        items = timelineItems,
        nextCursor = nextCursor,
        hasMore = hasMore,
    )
}

/**
 * The session-aware entry is always navigable and never offers creation. It is writable only when
 * all three conditions hold. For example, an active thread and an active session with canWrite
 * false yields READ_ONLY_HISTORY and canSendMessage false.
 */
private fun CompanionProbeThread.toCompanionProbeReflectionEntryContract(
    session: CompanionProbeReflectionSession,
): CompanionProbeReflectionEntryContract {
    checkCompanionProbeUiContract(
        session.probeThreadId == id,
    ) {
        "Companion Probe reflection session must belong to the probe thread."
    }

    val writable =
        status == CompanionProbeThreadStatus.ACTIVE &&
            session.state == CompanionProbeReflectionSessionState.ACTIVE &&
            session.canWrite

    return CompanionProbeReflectionEntryContract(
        title = COMPANION_PROBE_REFLECTION_TITLE,
        probeThreadId = requireCompanionProbeThreadId(id),
        reflectionSessionId = session.id,
        agentSessionId = session.agentSessionId,
        mode =
            if (writable) {
                CompanionProbeReflectionEntryMode.OPEN_EXISTING
            } else {
                CompanionProbeReflectionEntryMode.READ_ONLY_HISTORY
            },
        canNavigate = true,
        canCreateSession = false,
        canSendMessage = writable,
    )
}

/**
 * Maps one timeline item by its kind, and each kind requires its own payload or throws. The
 * resulting probeThreadId always comes from the trimmed thread id, not from the payload.
 */
private fun CompanionProbeTimelineItem.toCompanionProbeReflectionUiItem(
    thread: CompanionProbeThread,
    session: CompanionProbeReflectionSession,
): CompanionProbeReflectionUiItem {
    val probeThreadId = requireCompanionProbeThreadId(thread.id)

    return when (kind) {
        CompanionProbeTimelineItemKind.PROBE_TURN -> {
            val probeTurn = probeTurn ?: throw CompanionProbeContractException(
                "Probe timeline card item requires a probe turn.",
            )

            // The turn's id is compared against the trimmed thread id, so a turn id carrying
            // surrounding whitespace fails this check.
            checkCompanionProbeUiContract(
                probeTurn.probeThreadId == probeThreadId,
            ) {
                "Probe timeline card item must belong to the response probe thread."
            }

            CompanionProbeReflectionUiItem(
                kind = CompanionProbeReflectionUiItemKind.PROBE_CARD,
                itemId = itemId,
                sequence = sequence,
                occurredAt = occurredAt,
                probeThreadId = probeThreadId,
                probeTurnId = probeTurn.probeTurnId,
                senderAccountId = probeTurn.senderAccountId,
                recipientAccountId = probeTurn.recipientAccountId,
                viewerRole = probeTurn.viewerRole,
                allowedActions = probeTurn.allowedActions,
                text = probeTurn.body,
            )
        }

        CompanionProbeTimelineItemKind.SESSION_MESSAGE -> {
            val message = message ?: throw CompanionProbeContractException(
                "Probe timeline message item requires a private session message.",
            )

            // A message must satisfy both checks: it belongs to the session's agent conversation,
            // and it carries this thread's id.
            checkCompanionProbeUiContract(
                message.conversationId == session.agentSessionId,
            ) {
                "Probe timeline message item must belong to the private reflection AgentSession."
            }

            checkCompanionProbeUiContract(
                message.messageThreadId == probeThreadId,
            ) {
                "Probe timeline message item must belong to the probe thread."
            }

            CompanionProbeReflectionUiItem(
                kind = CompanionProbeReflectionUiItemKind.PRIVATE_SESSION_MESSAGE,
                itemId = itemId,
                sequence = sequence,
                occurredAt = occurredAt,
                probeThreadId = probeThreadId,
                messageId = message.messageId,
                agentSessionId = message.conversationId,
                messageRole = message.messageRole,
                text = message.text,
            )
        }

        CompanionProbeTimelineItemKind.REPLY_CANDIDATE -> {
            val candidate = candidate ?: throw CompanionProbeContractException(
                "Probe timeline reply item requires a reply candidate.",
            )

            // Only ownership is checked here; the candidate's parentTurnId is copied without being
            // matched to any turn in the thread.
            checkCompanionProbeUiContract(
                candidate.ownerAccountId == session.ownerAccountId,
            ) {
                "Probe timeline reply candidate must be owned by the private reflection session owner."
            }

            CompanionProbeReflectionUiItem(
                kind = CompanionProbeReflectionUiItemKind.REPLY_CANDIDATE,
                itemId = itemId,
                sequence = sequence,
                occurredAt = occurredAt,
                probeThreadId = probeThreadId,
                text = candidate.body,
                candidateId = candidate.id,
                parentTurnId = candidate.parentTurnId,
            )
        }

        // A terminal notice has no payload to validate, so noticeCode is copied as is, including
        // null if the item has none.
        CompanionProbeTimelineItemKind.TERMINAL_NOTICE -> {
            CompanionProbeReflectionUiItem(
                kind = CompanionProbeReflectionUiItemKind.TERMINAL_NOTICE,
                itemId = itemId,
                sequence = sequence,
                occurredAt = occurredAt,
                probeThreadId = probeThreadId,
                noticeCode = noticeCode,
            )
        }
    }
}

/**
 * Returns the trimmed id; an empty or whitespace-only id throws. For example, " t1 " becomes "t1".
 */
private fun requireCompanionProbeThreadId(
    probeThreadId: String,
): String {
    val normalizedProbeThreadId = probeThreadId.trim()

    if (normalizedProbeThreadId.isEmpty()) {
        throw CompanionProbeContractException(
            "Companion Probe UI entry requires a probeThreadId.",
        )
    }

    return normalizedProbeThreadId
}

/**
 * Being inline with a lambda means the message is only built when the condition fails.
 */
private inline fun checkCompanionProbeUiContract(
    condition: Boolean,
    message: () -> String,
) {
    if (!condition) {
        throw CompanionProbeContractException(message())
    }
}

/**
 * CRLF is replaced before trimming, so a lone CR inside the text is kept, and NFC is applied after
 * the trim. Failures surface as IllegalArgumentException from require, either for an empty result
 * or for more than 150 graphemes. For example, "  hi\r\n" becomes "hi".
 */
fun normalizeCompanionProbeBody(value: String): String {
    val normalized = Normalizer.normalize(
        value.replace(oldValue = "\r\n", newValue = "\n").trim(),
        Normalizer.Form.NFC,
    )

    require(normalized.isNotEmpty()) {
        "Companion Probe body is required."
    }

    val graphemeCount = countCompanionProbeBodyGraphemes(normalized)

    require(graphemeCount <= MAX_PROBE_BODY_GRAPHEMES) {
        "Companion Probe body must be at most $MAX_PROBE_BODY_GRAPHEMES graphemes."
    }

    return normalized
}

/**
 * Runs the same validation but rethrows IllegalArgumentException as
 * CompanionProbeContractException, keeping it as the cause. The grapheme count is computed a
 * second time on the already normalized body.
 */
fun normalizeCompanionProbeCandidateBody(value: String): CompanionProbeNormalizedBody {
    return try {
        val body = normalizeCompanionProbeBody(value)
        CompanionProbeNormalizedBody(
            value = body,
            graphemeCount = countCompanionProbeBodyGraphemes(body),
        )
    } catch (error: IllegalArgumentException) {
        throw CompanionProbeContractException(
            error.message ?: "Invalid Companion Probe body.",
            error,
        )
    }
}

/**
 * An empty string gives 0. Each step advances by at least one code point, so the loop always ends
 * at value.length.
 */
fun countCompanionProbeBodyGraphemes(value: String): Int {
    var index = 0
    var count = 0

    while (index < value.length) {
        index = nextGraphemeIndex(value, index)
        count += 1
    }

    return count
}

/**
 * Applies the same normalization as probe bodies, but the limit is checked on char length rather
 * than graphemes.
 */
fun normalizeCompanionProbeReflectionText(value: String): String {
    val normalized = Normalizer.normalize(
        value.replace(oldValue = "\r\n", newValue = "\n").trim(),
        Normalizer.Form.NFC,
    )

    require(normalized.isNotEmpty()) {
        "Companion Probe reflection text is required."
    }

    require(normalized.length <= MAX_REFLECTION_TEXT_LENGTH) {
        "Companion Probe reflection text must be at most $MAX_REFLECTION_TEXT_LENGTH characters."
    }

    return normalized
}

// Approximate grapheme cluster boundary: regional indicator pairs, combining marks,
// variation selectors, emoji modifiers, tags and zero-width-joiner sequences stay together.
private fun nextGraphemeIndex(
    value: String,
    start: Int,
): Int {
    // Skips the first code point. An unpaired surrogate is returned by codePointAt as itself, so
    // it advances by one char.
    var index = start + Character.charCount(value.codePointAt(start))

    val firstCodePoint = value.codePointAt(start)

    // Two regional indicators form one cluster and return at once, without absorbing extenders.
    // Four indicators in a row therefore count as 2.
    if (isRegionalIndicator(firstCodePoint) && index < value.length) {
        val nextCodePoint = value.codePointAt(index)

        if (isRegionalIndicator(nextCodePoint)) {
            return index + Character.charCount(nextCodePoint)
        }
    }

    var previousCodePoint = firstCodePoint

    // Absorbs extenders, ZWJ and whatever follows a ZWJ. For example, in man ZWJ woman, the ZWJ
    // matches the third branch and the woman matches the second, giving one cluster.
    while (index < value.length) {
        val codePoint = value.codePointAt(index)

        when {
            isGraphemeExtender(codePoint) -> {
                index += Character.charCount(codePoint)
                previousCodePoint = codePoint
            }

            // Any code point after a ZWJ is joined to the cluster, not only emoji.
            previousCodePoint == ZERO_WIDTH_JOINER -> {
                index += Character.charCount(codePoint)
                previousCodePoint = codePoint
            }

            codePoint == ZERO_WIDTH_JOINER -> {
                index += Character.charCount(codePoint)
                previousCodePoint = codePoint
            }

            else -> return index
        }
    }

    return index
}

/**
 * Treats Mc, Mn and Me marks, variation selectors, skin-tone modifiers and tag characters as
 * continuing the current cluster.
 */
private fun isGraphemeExtender(codePoint: Int): Boolean {
    val type = Character.getType(codePoint)

    return type == Character.COMBINING_SPACING_MARK.toInt() ||
        type == Character.NON_SPACING_MARK.toInt() ||
        type == Character.ENCLOSING_MARK.toInt() ||
        codePoint in VARIATION_SELECTOR ||
        codePoint in VARIATION_SELECTOR_SUPPLEMENT ||
        codePoint in EMOJI_MODIFIER ||
        codePoint in TAG_MODIFIER
}

private fun isRegionalIndicator(codePoint: Int): Boolean {
    return codePoint in REGIONAL_INDICATOR_START..REGIONAL_INDICATOR_END
}

private const val ZERO_WIDTH_JOINER = 0x200D

private const val REGIONAL_INDICATOR_START = 0x1F1E6

private const val REGIONAL_INDICATOR_END = 0x1F1FF

/**
 * These ranges are consulted only by isGraphemeExtender, and each is inclusive at both ends.
 */
private val VARIATION_SELECTOR = 0xFE00..0xFE0F

private val VARIATION_SELECTOR_SUPPLEMENT = 0xE0100..0xE01EF

private val EMOJI_MODIFIER = 0x1F3FB..0x1F3FF

private val TAG_MODIFIER = 0xE0020..0xE007F
