package com.pelvania.mobile.chat

import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the class ChatRepository: the companion object's parsing helpers
// that turn raw realtime JSON into events, read receipts, media references and sender fields.
// Members used here but declared in other parts of the class:
//   private fun interactionKindHint(metadataJson: JSONObject?): String?
//   private fun interactionSourceHint(metadataJson: JSONObject?): String?
//   private fun interactionResponseKindHint(messageSemanticsJson: JSONObject?): String?
//   private fun parseCallSummary(metadataJson: JSONObject?): ChatCallSummary?
//   fun parseTimelineCard(messageKind, metadataJson, preview, senderAccountId, rawJson, currentAccountId, <optional>, activeSpaceId): ChatTimelineCard?
class ChatRepository {

    companion object {
        internal fun parseRealtimeEvent(
            rawJson: JSONObject,
            currentAccountId: String?,
            activeSpaceId: String?,
        ): ChatRealtimeEvent? {
            val eventId = rawJson.optString("eventId").trim().ifEmpty { rawJson.optString("id").trim() }
            val topic = rawJson.optString("topic").trim()
            val payload = rawJson.optJSONObject("payload") ?: JSONObject()
            val aggregateId = rawJson.optString("aggregateId").trim().ifEmpty { payload.optString("messageId").trim() }
            // Only this topic carries an animation pointer. A pointer that fails to parse becomes
            // null instead of rejecting the whole event.
            val animationPointer = if (topic == "decision_wheel.animation_ready") {
                runCatching { parseDecisionWheelAnimationPointer(payload.toString()) }.getOrNull()
            } else {
                null
            }
            val kind = payload.optString("kind").trim()
            val mediaRef = parseMediaRef(payload.optJSONObject("media"), kind)
            val metadataJson = payload.optJSONObject("metadata")
            val semanticsJson = payload.optJSONObject("messageSemantics")
            var senderAccountId = resolveChatSenderAccountId(payload)
            val senderType = resolveChatSenderType(payload)
            val callSummary = parseCallSummary(metadataJson)
            val timelineCard = parseTimelineCard(
                messageKind = kind,
                metadataJson = metadataJson,
                preview = payload.optString("preview"),
                senderAccountId = senderAccountId,
                rawJson = payload,
                currentAccountId = currentAccountId,
                activeSpaceId = activeSpaceId,
            )
            // When the payload names no sender, a decision wheel card's actor becomes the sender,
            // so wheel events are still attributed to someone. Other card types never fill the
            // sender this way.
            if (senderAccountId == null && timelineCard != null && timelineCard.type == ChatTimelineCardType.DECISION_WHEEL) {
                senderAccountId = timelineCard.actorAccountId?.trim()?.takeIf { it.isNotEmpty() }
            }
            val interactionType = resolvePairChatInteractionType(
                kind,
                payload.optString("preview"),
                interactionKindHint(metadataJson),
                interactionResponseKindHint(semanticsJson),
            )
            val threadId = payload.optString("threadId").trim()
            // An event is dropped (null) when any of eventId, topic, aggregateId or threadId is
            // blank after its fallback. For example, a blank "eventId" is accepted only if "id" is
            // present.
            if (eventId.isEmpty() || topic.isEmpty() || aggregateId.isEmpty() || threadId.isEmpty()) {
                return null
            }
            val readState = payload.optJSONObject("readState")
            // messageId falls back to aggregateId. When the payload has no preview, a decision
            // wheel card gets a fixed preview text. Text is kept untrimmed, unlike the other
            // string fields.
            return ChatRealtimeEvent(
                eventId = eventId,
                topic = topic,
                aggregateId = aggregateId,
                threadId = threadId,
                messageId = payload.optString("messageId").trim().ifEmpty { null } ?: aggregateId,
                clientMessageId = payload.optString("clientMessageId").trim().ifEmpty { null },
                senderAccountId = senderAccountId,
                senderType = senderType,
                text = payload.optString("text").ifEmpty { null },
                preview = payload.optString("preview").trim().ifEmpty { null } ?: decisionWheelPreview(timelineCard),
                kind = kind.ifEmpty { null },
                createdAt = payload.optString("createdAt").trim().ifEmpty { null },
                mediaKey = mediaRef?.mediaKey,
                mimeType = mediaRef?.mimeType,
                signedUrl = mediaRef?.signedUrl,
                durationMs = mediaRef?.durationMs,
                deviceOrigin = mediaRef?.source,
                recalledAt = payload.optString("recalledAt").trim().ifEmpty { null },
                recalledByAccountId = payload.optString("recalledByAccountId").trim().ifEmpty { null },
                readStateStatus = readState?.optString("status")?.trim()?.ifEmpty { null },
                readStateReadAt = readState?.optString("readAt")?.trim()?.ifEmpty { null },
                receipts = parseReadReceipts(payload.optJSONArray("receipts")),
                interactionType = interactionType,
                interactionSourceEventId = interactionSourceHint(metadataJson),
                callSummary = callSummary,
                timelineCard = timelineCard,
                animationPointer = animationPointer,
                originalAppendSequence = payload.optLongOrNull("originalAppendSequence"),
                lastActivityAt = payload.optString("lastActivityAt").trim().ifEmpty { null },
                lastActivityActorAccountId = payload.optString("lastActivityActorAccountId").trim().ifEmpty { null },
                activitySequence = payload.optLongOrNull("activitySequence"),
                stateVersion = payload.optLongOrNull("stateVersion"),
            )
        }

        /**
         * A missing array gives an empty list. Non-object entries are skipped, as are receipts
         * missing endpointId, status or handledAt.
         */
        private fun parseReadReceipts(receiptsJson: JSONArray?): List<ChatReadReceipt> {
            val receipts = mutableListOf<ChatReadReceipt>()
            if (receiptsJson != null) {
                for (i in 0 until receiptsJson.length()) {
                    val item = receiptsJson.optJSONObject(i) ?: continue
                    val endpointId = item.optString("endpointId").trim()
                    val status = item.optString("status").trim()
                    val handledAt = item.optString("handledAt").trim()
                    if (endpointId.isNotEmpty() && status.isNotEmpty() && handledAt.isNotEmpty()) {
                        receipts.add(
                            ChatReadReceipt(
                                endpointId = endpointId,
                                status = status,
                                handledAt = handledAt,
                            ),
                        )
                    }
                }
            }
            return receipts
        }

        internal fun resolveChatSenderAccountId(
            senderAccountId: String?,
            nestedSenderAccountId: String?,
            callSummaryInitiatorAccountId: String?,
        ): String? {
            // Precedence is the top-level senderAccountId, then sender.accountId, then the call
            // summary's initiator. Each is trimmed, and blank values are treated as absent.
            return senderAccountId?.trim()?.takeIf { it.isNotEmpty() }
                ?: nestedSenderAccountId?.trim()?.takeIf { it.isNotEmpty() }
                ?: callSummaryInitiatorAccountId?.trim()?.takeIf { it.isNotEmpty() }
        }

        internal fun resolveChatSenderAccountId(rawJson: JSONObject): String? {
            // Call summary parsing runs only when "metadata" is an object.
            val callSummary = rawJson.optJSONObject("metadata")?.let { parseCallSummary(it) }
            return resolveChatSenderAccountId(
                senderAccountId = rawJson.optString("senderAccountId"),
                nestedSenderAccountId = rawJson.optJSONObject("sender")?.optString("accountId"),
                callSummaryInitiatorAccountId = callSummary?.initiatorAccountId,
            )
        }

        internal fun resolveChatSenderType(rawJson: JSONObject): String? {
            // A nested sender.type wins over the flat senderType. Both are lowercased, so "User"
            // and "user" compare equal.
            return rawJson.optJSONObject("sender")?.optString("type")?.trim()?.lowercase()?.takeIf {
                it.isNotEmpty()
            } ?: rawJson.optString("senderType").trim().lowercase().ifEmpty { null }
        }

        internal fun parseMediaRef(mediaJson: JSONObject?, messageKind: String): ChatParsedMediaRef? {
            if (mediaJson == null) {
                return null
            }
            val mediaRef = ChatParsedMediaRef(
                mediaKey = mediaJson.optString("mediaKey").trim().ifEmpty { null },
                mimeType = mediaJson.optString("mimeType").trim().ifEmpty { null },
                signedUrl = selectBestMediaSignedUrl(mediaJson, messageKind),
                durationMs = mediaJson.optInt("durationMs", -1).takeIf { it >= 0 },
                source = mediaJson.optString("source").trim().ifEmpty { null },
            )
            // A media object whose fields are all blank yields null rather than an empty
            // reference.
            return mediaRef.takeIf {
                it.mediaKey != null ||
                    it.mimeType != null ||
                    it.signedUrl != null ||
                    it.durationMs != null ||
                    it.source != null
            }
        }

        internal fun selectBestMediaSignedUrl(mediaJson: JSONObject, messageKind: String): String? {
            val directSignedUrl = mediaJson.optString("signedUrl").trim().ifEmpty { null }
            val variants = mediaJson.optJSONArray("variants")
            val byKind = linkedMapOf<String, String>()
            if (variants != null) {
                for (index in 0 until variants.length()) {
                    val item = variants.optJSONObject(index) ?: continue
                    val kind = item.optString("kind").trim().lowercase()
                    val url = item.optString("signedUrl").trim().ifEmpty { null } ?: continue
                    if (kind.isNotEmpty()) {
                        // Kinds are lowercased and the first URL per kind is kept. The linked map
                        // keeps the order kinds first appeared, which decides the fallback in the
                        // overload below.
                        byKind.putIfAbsent(kind, url)
                    }
                }
            }
            return selectBestMediaSignedUrl(messageKind, directSignedUrl, byKind)
        }

        internal fun selectBestMediaSignedUrl(
            messageKind: String,
            directSignedUrl: String?,
            variantSignedUrlsByKind: Map<String, String>,
        ): String? {
            // A non-blank top-level signedUrl always wins over every variant.
            directSignedUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            if (variantSignedUrlsByKind.isEmpty()) {
                return null
            }
            val preferredKinds = when (messageKind.trim().lowercase()) {
                "image" -> listOf("original", "thumbnail")
                "video" -> listOf("original", "playback_mp4")
                else -> listOf("original")
            }
            for (kind in preferredKinds) {
                variantSignedUrlsByKind[kind]?.let { return it }
            }
            // Image, video and voice-note messages only take a variant from their preferred kinds.
            // Any other kind falls back to the first variant kind seen. With only a "preview"
            // variant, kind "file" gets that URL but kind "image" gets null.
            if (messageKind.trim().lowercase() !in setOf("image", "video", "voice-note")) {
                return variantSignedUrlsByKind.values.firstOrNull()
            }
            return null
        }

        /**
         * Returns the trimmed value, not the original.
         */
        private fun firstNonBlank(vararg values: String?): String? {
            return values.firstNotNullOfOrNull { value ->
                value?.trim()?.takeIf { it.isNotEmpty() }
            }
        }

        private fun pelvaniaContractInvitationPointerActions() = setOf(
            "wait_for_invitee",
            "accept_or_reject",
            "view_task",
            "draw",
            "wait_for_initiator",
            "view_card_pack",
            "none",
        )

        private fun pelvaniaContractTerminationPointerActions() = setOf(
            "wait_for_partner",
            "confirm_or_cancel",
            "none",
        )

        private fun firstFiniteDouble(vararg values: Double?): Double? {
            // Returns the first value that is non-null and finite, or null if there is none.
            return values.firstOrNull { value ->
                value != null && !value.isNaN() && !value.isInfinite()
            }
        }

        /**
         * Both bounds are inclusive.
         */
        private fun firstIntInRange(values: Array<Int?>, minimum: Int, maximum: Int): Int? {
            return values.firstOrNull { value ->
                value != null && value in minimum..maximum
            }
        }

        private fun JSONObject.optFiniteDouble(key: String): Double? {
            if (!has(key) || isNull(key)) return null
            // The NaN default marks values that are missing or can't be read as a number. Infinite
            // values are rejected as well, so only finite doubles come back.
            val value = optDouble(key, Double.NaN)
            return value.takeIf { !it.isNaN() && !it.isInfinite() }
        }

        private fun JSONObject.optIntOrNull(key: String): Int? {
            if (!has(key) || isNull(key)) return null
            // Numbers are truncated, so 12.9 gives 12. Strings must parse as whole integers after
            // trimming, so "12.5" gives null.
            return when (val value = opt(key)) {
                is Number -> value.toInt()
                is String -> value.trim().toIntOrNull()
                else -> null
            }
        }

        private fun JSONObject.optLongOrNull(key: String): Long? {
            if (!has(key) || isNull(key)) return null
            // Same rules as optIntOrNull, but with a Long result for sequence and version
            // counters.
            return when (val value = opt(key)) {
                is Number -> value.toLong()
                is String -> value.trim().toLongOrNull()
                else -> null
            }
        }

        private fun decisionWheelCardTypeKeys(): Set<String> =
            setOf("decision-wheel-card")

        private fun decisionWheelPreview(card: ChatTimelineCard?): String? {
            if (card?.type != ChatTimelineCardType.DECISION_WHEEL) return null
            return "转了一次双人转盘"
        }

    }

}
