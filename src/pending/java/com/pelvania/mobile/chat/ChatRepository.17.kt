package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository {
    companion object {

        /**
         * A parsed busy send decision is raised as an error with status 202 and code
         * "busy_decision_required", carrying the raw body so the caller can read the decision.
         * When no decision parses, this returns normally.
         */
        fun throwIfRelationshipSendDecision(rawJson: String) {
            if (parseBusySendDecision(rawJson) != null) {
                throw NativeAuthApiException(
                    202,
                    "Relationship send decision is required.",
                    "busy_decision_required",
                    rawJson,
                )
            }
        }

        /**
         * "voice_note" maps to "voice", and any unrecognized candidate kind maps to "text".
         * Missing text falls back to the default body for the mapped kind.
         */
        fun parseBusyActionMessageItem(rawJson: String): ChatMessageItem {
            val created = parseBusyCanonicalMessageFromAction(rawJson)
            val kind = when (created.candidate.kind) {
                "voice_note" -> "voice"
                "image" -> "image"
                "video" -> "video"
                "interaction" -> "interaction"
                else -> "text"
            }
            return ChatMessageItem(
                id = created.messageId,
                threadId = created.threadId,
                clientMessageId = null,
                senderAccountId = created.senderAccountId,
                content = created.candidate.text ?: defaultBodyForKind(kind),
                createdAtIso = created.committedAt,
                kind = kind,
                status = "active",
                localAck = "sent",
                mediaKey = created.candidate.mediaRef,
                timelineAppendSequence = created.appendSequence,
            )
        }

        fun parseResolvedThread(
            rawJson: String,
            expectedSpaceId: String,
        ): ChatResolvedThread {
            val json = JSONObject(rawJson)
            // A blank or missing spaceId falls back to the trimmed expected space id. A blank
            // threadId throws IllegalArgumentException, while resolvedAt may stay empty.
            val resolvedSpaceId = json.optString("spaceId").trim().ifEmpty { expectedSpaceId.trim() }
            val resolvedThreadId = json.optString("threadId").trim()
            require(resolvedThreadId.isNotEmpty()) { "threadId is required" }
            return ChatResolvedThread(
                spaceId = resolvedSpaceId,
                threadId = resolvedThreadId,
                activeAtIso = json.optString("resolvedAt").trim(),
            )
        }

        fun parseHistoryPage(
            rawJson: String,
            expectedThreadId: String,
            currentAccountId: String? = null,
            counterpartyAccountId: String? = null,
            activeSpaceId: String? = null,
        ): ChatHistoryPage {
            val json = JSONObject(rawJson)
            val itemsJson = json.optJSONArray("items")
            val items = buildList {
                if (itemsJson != null) {
                    for (index in 0 until itemsJson.length()) {
                        // Entries that are not objects are skipped, and items that parse to null
                        // are dropped. A page can therefore hold fewer items than the server sent.
                        // A missing "items" array gives an empty list.
                        val item = itemsJson.optJSONObject(index) ?: continue
                        parseServerMessageItem(
                            expectedThreadId,
                            item,
                            currentAccountId = currentAccountId,
                            counterpartyAccountId = counterpartyAccountId,
                            activeSpaceId = activeSpaceId,
                        )?.let(::add)
                    }
                }
            }
            // A blank cursor becomes null, and a missing hasMore counts as false.
            val nextCursor = json.optString("nextCursor").trim().takeIf { it.isNotEmpty() }
            return ChatHistoryPage(
                items = items,
                nextCursor = nextCursor,
                hasMore = json.optBoolean("hasMore", false),
            )
        }

        /**
         * mediaKey, uploadUrl and expiresAt must be non-blank or IllegalArgumentException is
         * thrown. completeUrl is optional and becomes null when blank.
         */
        fun parseMediaUploadIntent(rawJson: String): ChatMediaUploadIntent {
            val json = JSONObject(rawJson)
            val mediaKey = json.optString("mediaKey").trim()
            val uploadUrl = json.optString("uploadUrl").trim()
            val expiresAtIso = json.optString("expiresAt").trim()
            require(mediaKey.isNotEmpty()) { "mediaKey is required" }
            require(uploadUrl.isNotEmpty()) { "uploadUrl is required" }
            require(expiresAtIso.isNotEmpty()) { "expiresAt is required" }
            return ChatMediaUploadIntent(
                mediaKey = mediaKey,
                uploadUrl = uploadUrl,
                completeUrl = json.optString("completeUrl").trim().takeIf { it.isNotEmpty() },
                requiredHeaders = parseRequiredHeaders(json.optJSONObject("requiredHeaders")),
                expiresAtIso = expiresAtIso,
            )
        }

        /**
         * The limit is clamped to 1..100, so 0 sends 1 and 500 sends 100. The lease TTL is at
         * least 1 second. Topics are trimmed and blank ones dropped, so an all-blank list sends
         * [].
         */
        fun buildRealtimeClaimBody(
            consumerId: String,
            topics: List<String>,
            limit: Int,
            leaseTtlSec: Int,
        ): String {
            return JSONObject()
                .put("consumerId", consumerId.trim())
                .put("topics", JSONArray(topics.map { it.trim() }.filter { it.isNotEmpty() }))
                .put("limit", limit.coerceIn(1, 100))
                .put("leaseTtlSec", leaseTtlSec.coerceAtLeast(1))
                .toString()
        }

        /**
         * Event ids are trimmed and blank ones dropped. The consumer id and claim token are sent
         * trimmed, even when empty.
         */
        fun buildRealtimeAckBody(
            consumerId: String,
            claimToken: String,
            eventIds: List<String>,
        ): String {
            return JSONObject()
                .put("consumerId", consumerId.trim())
                .put("claimToken", claimToken.trim())
                .put("eventIds", JSONArray(eventIds.map { it.trim() }.filter { it.isNotEmpty() }))
                .toString()
        }

        fun buildCreateUploadIntentBody(
            purpose: String,
            mimeType: String,
            fileName: String?,
            sizeBytes: Long,
            spaceId: String? = null,
        ): String {
            return JSONObject()
                .put("purpose", purpose.trim())
                .put("mimeType", mimeType.trim())
                .apply {
                    spaceId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("spaceId", it) }
                    fileName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("fileName", it) }
                    // A negative size leaves the field out. Zero is sent.
                    if (sizeBytes >= 0L) put("sizeBytes", sizeBytes)
                }
                .toString()
        }

        fun buildCreateMediaMessageRequestBody(
            threadId: String,
            clientMessageId: String,
            mediaKey: String,
            mimeType: String,
            mediaKind: String,
            durationMs: Int?,
            source: String?,
        ): String {
            // The kind is matched after trim and lowercasing, so " Voice-Note " takes the
            // voice-note builder, which always writes "voice-note". Other kinds are sent trimmed
            // but keep their case.
            return when (mediaKind.trim().lowercase(Locale.ROOT)) {
                "voice-note" -> buildCreateVoiceNoteMessageBody(
                    threadId = threadId,
                    clientMessageId = clientMessageId,
                    mediaKey = mediaKey,
                    mimeType = mimeType,
                    durationMs = durationMs,
                    source = source,
                )

                else -> buildCreateMediaMessageBody(
                    threadId = threadId,
                    clientMessageId = clientMessageId,
                    mediaKey = mediaKey,
                    mimeType = mimeType,
                    mediaKind = mediaKind,
                    durationMs = durationMs,
                    source = source,
                )
            }
        }

        private fun buildCreateMediaMessageBody(
            threadId: String,
            clientMessageId: String,
            mediaKey: String,
            mimeType: String,
            mediaKind: String,
            durationMs: Int?,
            source: String?,
        ): String {
            return JSONObject()
                .put("threadId", threadId.trim())
                .put("clientMessageId", clientMessageId.trim())
                .put("mediaKey", mediaKey.trim())
                .put("mimeType", mimeType.trim())
                .put("mediaKind", mediaKind.trim())
                .apply {
                    // A negative duration is left out, while zero is kept. A blank source is also
                    // left out.
                    durationMs?.takeIf { it >= 0 }?.let { put("durationMs", it) }
                    source?.trim()?.takeIf { it.isNotEmpty() }?.let { put("source", it) }
                }
                .toString()
        }

        private fun buildCreateVoiceNoteMessageBody(
            threadId: String,
            clientMessageId: String,
            mediaKey: String,
            mimeType: String,
            durationMs: Int?,
            source: String?,
        ): String {
            return JSONObject()
                .put("threadId", threadId.trim())
                .put("clientMessageId", clientMessageId.trim())
                .put("mediaKey", mediaKey.trim())
                .put("mimeType", mimeType.trim())
                .put("mediaKind", "voice-note")
                .apply {
                    durationMs?.takeIf { it >= 0 }?.let { put("durationMs", it) }
                    source?.trim()?.takeIf { it.isNotEmpty() }?.let { put("source", it) }
                }
                .toString()
        }

        /**
         * This uses the same normalization as buildCreateMediaMessageRequestBody. Changing one
         * without the other would send a body to the wrong path.
         */
        fun createMediaMessagePath(mediaKind: String): String {
            return when (mediaKind.trim().lowercase(Locale.ROOT)) {
                "voice-note" -> "/messages/voice-notes"
                else -> "/messages/media"
            }
        }

        fun buildMessageReadSyncBody(
            surface: String,
            readAt: String,
        ): String {
            return simpleJsonObject(
                "surface" to simpleJsonString(surface),
                "readAt" to simpleJsonString(readAt),
            )
        }

        /**
         * URLEncoder does form encoding, which turns a space into "+". Changing "+" to "%20" makes
         * the result valid in a path. A literal "+" is already "%2B" at that point, so it is
         * unaffected: "a b+c" becomes "a%20b%2Bc".
         */
        fun encodePathSegment(value: String): String {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
        }

        /**
         * Spaces are encoded as "%20" here too, the same as in path segments.
         */
        private fun encodeQueryValue(value: String): String {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
        }

        private fun parseServerMessageItem(
            threadId: String,
            json: JSONObject,
            allowThreadMismatch: Boolean = false,
            currentAccountId: String? = null,
            counterpartyAccountId: String? = null,
            activeSpaceId: String? = null,
        ): ChatMessageItem? {
            val id = json.optString("id").trim()
            // A message needs a non-blank id, otherwise it is dropped.
            if (id.isEmpty()) return null
            // An item without a threadId is taken to belong to the requested thread. Unless
            // mismatches are allowed, an item naming another thread is dropped rather than raising
            // an error.
            val itemThreadId = json.optString("threadId").trim().ifEmpty { threadId }
            if (!allowThreadMismatch && itemThreadId != threadId) return null
            // A missing kind counts as "text" and a missing status as "active". These defaults
            // feed the interaction, card and recall checks below.
            val rawKind = json.optString("kind").trim().ifEmpty { "text" }
            val rawStatus = json.optString("status").trim().ifEmpty { "active" }
            val rawBody = json.optString("text").trim()
            val media = parseMediaRef(json.optJSONObject("media"), rawKind)
            val metadata = json.optJSONObject("metadata")
            val semantics = json.optJSONObject("messageSemantics")
            val senderAccountId = resolveChatSenderAccountId(json)
            val senderType = resolveChatSenderType(json)
            val interactionType = resolvePairChatInteractionType(
                rawKind,
                rawBody,
                interactionKindHint(metadata),
                interactionResponseKindHint(semantics),
            )
            val callSummary = parseCallSummary(metadata)
            val timelineCard = parseTimelineCard(
                rawKind,
                metadata,
                rawBody,
                senderAccountId,
                json,
                currentAccountId,
                counterpartyAccountId,
                activeSpaceId,
            )
            // Without a sender, a decision-wheel card supplies its actor as the sender.
            val resolvedSenderAccountId = senderAccountId
                ?: timelineCard
                    ?.takeIf { it.type == ChatTimelineCardType.DECISION_WHEEL }
                    ?.actorAccountId?.trim()?.takeIf { it.isNotEmpty() }
            // Blank recall fields become null. They are read whatever the status is.
            val recalledAtIso = json.optString("recalledAt").trim().takeIf { it.isNotEmpty() }
            val recalledByAccountId = json.optString("recalledByAccountId").trim().takeIf { it.isNotEmpty() }
            // Recalled messages keep no media, interaction, call or card details.
            val isRecalledTombstone = rawStatus.equals("recalled", ignoreCase = true)
            // The recall check ignores case, but status keeps the server's spelling. The append
            // sequence is read from "originalAppendSequence", not "appendSequence".
            return ChatMessageItem(
                id = id,
                threadId = itemThreadId,
                clientMessageId = json.optString("clientMessageId").trim().takeIf { it.isNotEmpty() },
                senderAccountId = resolvedSenderAccountId,
                senderType = senderType,
                content = if (isRecalledTombstone) recalledBodyLabel() else rawBody.ifEmpty { defaultBodyForKind(rawKind) },
                createdAtIso = json.optString("createdAt").trim().takeIf { it.isNotEmpty() },
                kind = rawKind,
                status = rawStatus,
                localAck = "sent",
                readState = parseReadState(json),
                readAtIso = parseReadAt(json),
                recalledAtIso = recalledAtIso,
                recalledByAccountId = recalledByAccountId,
                quote = parseMessageQuote(json.optJSONObject("quote")),
                mediaKey = if (isRecalledTombstone) null else media?.mediaKey,
                mimeType = if (isRecalledTombstone) null else media?.mimeType,
                signedUrl = if (isRecalledTombstone) null else media?.signedUrl,
                durationMs = if (isRecalledTombstone) null else media?.durationMs,
                mediaSource = if (isRecalledTombstone) null else media?.source,
                interactionType = if (isRecalledTombstone) null else interactionType,
                interactionSource = if (isRecalledTombstone) null else interactionSourceHint(metadata),
                callSummary = if (isRecalledTombstone) null else callSummary,
                timelineCard = if (isRecalledTombstone) null else timelineCard,
                timelineAppendSequence = json.optLongOrNull("originalAppendSequence"),
                lastActivityAtIso = json.optString("lastActivityAt").trim().takeIf { it.isNotEmpty() },
                lastActivityActorAccountId = json.optString("lastActivityActorAccountId").trim().takeIf { it.isNotEmpty() },
                activitySequence = json.optLongOrNull("activitySequence"),
                thinkingStateVersion = json.optLongOrNull("stateVersion"),
            )
        }

    }
}
