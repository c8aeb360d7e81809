package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import org.json.JSONObject

// The companion's timeline card parser reads raw message metadata and builds the matching typed card
// for each known card kind.
internal class ChatRepository {
    companion object {
        /**
         * Returns null for any unknown kind and for any card missing a required field or holding
         * an unsupported value, so callers skip it.
         */
        private fun parseTimelineCard(
        kind: String,
        rawMetadataJson: JSONObject?,
        messageBody: String?,
        senderAccountId: String?,
        rawMessageJson: JSONObject? = null,
        currentAccountId: String? = null,
        counterpartyAccountId: String? = null,
        activeSpaceId: String? = null,
    ): ChatTimelineCard? {
        val normalizedKind = kind.trim().lowercase()
        // Decision wheel cards may arrive without metadata and read their fields from the raw message.
        val metadataJson = rawMetadataJson
            ?: if (normalizedKind in decisionWheelCardTypeKeys()) JSONObject() else return null
        // A coupon parse that returns null does not end the method. It falls through to the
        // cardKind check and then to the type dispatch below.
        if (kind.trim().equals("coupon-message", ignoreCase = true)) {
            parseComfortCouponTimelineCard(
                metadataJson = metadataJson,
                messageBody = messageBody,
                senderAccountId = senderAccountId,
                rawMessageJson = rawMessageJson,
                currentAccountId = currentAccountId,
                activeSpaceId = activeSpaceId,
            )?.let { return it }
        }
        if (metadataJson.optString("cardKind").trim() in setOf("comfort_coupon_award", "comfort_coupon_use")) {
            parseComfortCouponTimelineCard(
                metadataJson = metadataJson,
                messageBody = messageBody,
                senderAccountId = senderAccountId,
                rawMessageJson = rawMessageJson,
                currentAccountId = currentAccountId,
                activeSpaceId = activeSpaceId,
            )?.let { return it }
        }

        // Precedence is cardType, then cardKind, then the kind argument, each trimmed and
        // lowercased. For example, an empty cardType with cardKind " Today-Topic-Card" resolves to
        // "today-topic-card".
        val effectiveType = metadataJson.optString("cardType")
            .trim()
            .lowercase()
            .ifEmpty {
                metadataJson.optString("cardKind")
                    .trim()
                    .lowercase()
            }
            .ifEmpty { normalizedKind }
        return when (effectiveType) {
            "co-reading-card" -> {
                // A co-reading card without a cardId is dropped. Every other field is optional,
                // and blank strings become null.
                val cardId = metadataJson.optString("cardId").trim().ifEmpty { null } ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.CO_READING,
                    cardId = cardId,
                    title = metadataJson.optString("title").trim().ifEmpty { null },
                    summaryText = metadataJson.optString("summaryText").trim().ifEmpty { null },
                    author = metadataJson.optString("author").trim().ifEmpty { null },
                    previewText = metadataJson.optString("previewText").trim().ifEmpty { null },
                    previewLines = parseStringArray(metadataJson.optJSONArray("previewLines")),
                    sourceContentId = metadataJson.optString("contentId").trim().ifEmpty { null },
                    sourcePoemIndex = metadataJson.optInt("poemIndex", -1).takeIf { it >= 0 },
                    status = metadataJson.optString("status").trim().ifEmpty { null },
                    entrySource = metadataJson.optString("entrySource").trim().ifEmpty { null },
                    sessionMode = metadataJson.optString("sessionMode").trim().ifEmpty { null },
                    spaceId = metadataJson.optString("spaceId").trim().ifEmpty { null },
                    actorAccountId = metadataJson.optString("actorAccountId").trim().ifEmpty { null },
                    coReadingUpdatedAt = metadataJson.optString("updatedAt").trim().ifEmpty { null },
                    startedAt = metadataJson.optString("startedAt").trim().ifEmpty { null },
                    completedAt = metadataJson.optString("completedAt").trim().ifEmpty { null },
                )
            }
            "co-reading-result-card" -> parseCoReadingResultTimelineCardMetadata(metadataJson.toString())
            "tacit-quiz-card" -> {
                // The card fields may sit in a nested object or directly in the metadata.
                val quizCard = metadataJson.optJSONObject("tacitQuizCard") ?: metadataJson
                val quizSessionId = quizCard.optString("quizSessionId").trim().ifEmpty { null } ?: return null
                val contentAvailability = quizCard.optString("contentAvailability").trim()
                if (contentAvailability !in setOf("available", "content_takedown")) return null
                // A takedown card always shows the fixed notice and never needs a body. Any other
                // availability value was already rejected above.
                val body = if (contentAvailability == "content_takedown") {
                    "该内容已下架"
                } else {
                    // The message body wins over the body inside the quiz card. If both are blank
                    // the card is dropped.
                    messageBody?.trim()?.ifEmpty { null }
                        ?: quizCard.optString("body").trim().ifEmpty { null }
                        ?: return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.TACIT_QUIZ,
                    cardId = quizCard.optString("cardId").trim().ifEmpty { null },
                    title = quizCard.optString("title").trim().ifEmpty { null },
                    body = body,
                    contentId = quizSessionId,
                    status = quizCard.optString("status").trim().ifEmpty { null },
                    contentAvailability = contentAvailability,
                    originalAppendSequence = rawMessageJson?.optLongOrNull("originalAppendSequence"),
                    lastActivityAt = rawMessageJson?.optString("lastActivityAt")
                        ?.trim()
                        ?.ifEmpty { null },
                    lastActivityActorAccountId = rawMessageJson?.optString("lastActivityActorAccountId")
                        ?.trim()
                        ?.ifEmpty { null },
                    activitySequence = rawMessageJson?.optLongOrNull("activitySequence"),
                    stateVersion = rawMessageJson?.optLongOrNull("stateVersion"),
                )
            }
            "today-topic-card" -> {
                // As with the quiz card, the fields are read from a nested object or from the
                // metadata itself.
                val topic = metadataJson.optJSONObject("todayTopicCard") ?: metadataJson
                val cardId = topic.optString("cardId").trim().ifEmpty { null } ?: return null
                val title = topic.optString("title").trim().ifEmpty { null } ?: return null
                // The trimmed title must equal this exact literal, otherwise the card is dropped.
                if (title != "今日话题") return null
                val lifecycleStatus = topic.optString("lifecycleStatus").trim()
                // Unknown lifecycle states drop the card rather than being passed through.
                if (lifecycleStatus !in setOf("active", "historical", "retired")) return null
                val contentAvailability = topic.optString("contentAvailability").trim()
                if (contentAvailability !in setOf("available", "content_takedown")) return null
                // The key must be present even if its array is empty. Replacing is offered only
                // when the array contains "replace".
                if (!topic.has("allowedActions")) return null
                val allowedActions = parseStringArray(topic.optJSONArray("allowedActions")).toSet()
                val revision = topic.optJSONObject("revision")
                // A revision is required only while content is available. A takedown card may lack
                // one, leaving hint, revisionId and revisionNumber null.
                if (contentAvailability == "available" && revision == null) return null
                val question = revision?.optString("question")?.trim()?.ifEmpty { null }
                val body = if (contentAvailability == "content_takedown") {
                    "该内容已下架"
                } else {
                    question ?: return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.TODAY_TOPIC,
                    cardId = cardId,
                    title = title,
                    body = body,
                    todayTopicHint = revision?.optString("hint")?.trim()?.ifEmpty { null },
                    todayTopicRevisionId = revision?.optString("revisionId")?.trim()?.ifEmpty { null },
                    todayTopicRevisionNumber = revision?.optIntOrNull("revisionNumber"),
                    todayTopicReplacementCount = topic.optIntOrNull("replacementCount"),
                    todayTopicReplacementsRemaining = topic.optIntOrNull("replacementsRemaining"),
                    todayTopicCanReplace = allowedActions.contains("replace"),
                    todayTopicNextReplaceAllowedAt = topic.optString("nextReplaceAllowedAt").trim().ifEmpty { null },
                    status = lifecycleStatus,
                    todayTopicStatus = lifecycleStatus,
                    contentAvailability = contentAvailability,
                    originalAppendSequence = rawMessageJson?.optLongOrNull("originalAppendSequence"),
                    lastActivityAt = rawMessageJson?.optString("lastActivityAt")
                        ?.trim()
                        ?.ifEmpty { null },
                    lastActivityActorAccountId = rawMessageJson?.optString("lastActivityActorAccountId")
                        ?.trim()
                        ?.ifEmpty { null },
                    activitySequence = rawMessageJson?.optLongOrNull("activitySequence"),
                    stateVersion = rawMessageJson?.optLongOrNull("stateVersion"),
                    todayTopicAllowedActions = allowedActions,
                )
            }
            "pelvania_contract_duo_invitation",
            "pelvania_contract_duo_termination_request",
            -> parsePelvaniaContractPointerCard(
                metadata = SimpleJsonObject.parse(metadataJson.toString()),
                messageBody = messageBody,
                senderAccountId = senderAccountId,
            )
            "decision-wheel-card" -> {
                // Wheel fields come from the raw message when it is given, and each lookup falls
                // back to the metadata. With no raw message both sides read the same object.
                val root = rawMessageJson ?: metadataJson
                val result = root.optJSONObject("result") ?: metadataJson.optJSONObject("result") ?: return null
                val selectedAccountId = result.optString("selectedAccountId").trim().ifEmpty { null } ?: return null
                val generatedAt = result.optString("generatedAt").trim().ifEmpty { null } ?: return null
                if (result.optString("randomMethod").trim() != "server_random") return null
                val animation = root.optJSONObject("animation") ?: metadataJson.optJSONObject("animation") ?: return null
                if (animation.optString("kind").trim() != "decision-wheel") return null
                if (animation.optString("playback").trim() != "live_insert_only") return null
                if (!root.has("recallAllowed") && !metadataJson.has("recallAllowed")) return null
                val recallAllowed = when {
                    // The raw message's flag wins over the metadata flag, even when the two
                    // disagree.
                    root.has("recallAllowed") -> root.optBoolean("recallAllowed", true)
                    else -> metadataJson.optBoolean("recallAllowed", true)
                }
                // Only an explicit false is accepted. A missing key was already rejected above,
                // and a value optBoolean cannot read as a boolean falls back to true, so it also
                // drops the card.
                if (recallAllowed) return null
                val targetAccountIds = if (root.has("targetAccountIds")) {
                    parseStringArray(root.optJSONArray("targetAccountIds"))
                } else if (metadataJson.has("targetAccountIds")) {
                    parseStringArray(metadataJson.optJSONArray("targetAccountIds"))
                } else {
                    // This is used only when neither source carries targetAccountIds. If either
                    // party id is null or blank the list has fewer than two entries and the check
                    // below rejects it.
                    listOfNotNull(
                        currentAccountId?.trim()?.ifEmpty { null },
                        counterpartyAccountId?.trim()?.ifEmpty { null },
                    )
                }
                // The wheel needs exactly two distinct, non-blank accounts. Duplicates, blanks, or
                // a list with one or three ids drop the whole card.
                if (targetAccountIds.size != 2 || targetAccountIds.distinct().size != 2 || targetAccountIds.any { it.isBlank() }) {
                    return null
                }
                val opponents = targetAccountIds.map { accountId -> ChatDecisionWheelParticipant(accountId = accountId) }
                // The card id prefers the raw messageId, then the metadata cardId, then the raw
                // id. The card is dropped if all are blank.
                val messageId = firstNonBlank(
                    root.optString("messageId"),
                    metadataJson.optString("cardId"),
                    root.optString("id"),
                ) ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.DECISION_WHEEL,
                    cardId = messageId,
                    title = "双人转盘",
                    body = messageBody?.trim()?.ifEmpty { null },
                    spaceId = firstNonBlank(
                        root.optString("spaceId"),
                        metadataJson.optString("spaceId"),
                        activeSpaceId,
                    ),
                    actorAccountId = senderAccountId ?: root.optString("senderAccountId").trim().ifEmpty { null },
                    participants = opponents,
                    selectedAccountId = selectedAccountId,
                    generatedAt = generatedAt,
                    randomMethod = "server_random",
                    playback = "live_insert_only",
                    recallAllowed = false,
                    completedAt = root.optString("createdAt").trim().ifEmpty { null },
                )
            }
            else -> null
        }
    }
    }
}
