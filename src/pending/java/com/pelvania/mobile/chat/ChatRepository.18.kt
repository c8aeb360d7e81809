package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Duration
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

class ChatRepository {

    companion object {

        /**
         * Candidates are tried in order: top-level interactionKind, then interaction.kind, then
         * payload.kind. Blank values are skipped.
         */
        private fun interactionKindHint(metadataJson: JSONObject?): String? {
            return metadataJson?.let { json ->
                listOf(
                    json.optString("interactionKind").trim().ifEmpty { null },
                    json.optJSONObject("interaction")?.optString("kind")?.trim()?.ifEmpty { null },
                    json.optJSONObject("payload")?.optString("kind")?.trim()?.ifEmpty { null },
                ).firstOrNull { !it.isNullOrBlank() }
            }
        }

        /**
         * Unlike the kind hint, the last fallback reads payload.payload.source, one level deeper.
         */
        private fun interactionSourceHint(metadataJson: JSONObject?): String? {
            return metadataJson?.let { json ->
                listOf(
                    json.optString("interactionSource").trim().ifEmpty { null },
                    json.optJSONObject("interaction")?.optString("source")?.trim()?.ifEmpty { null },
                    json.optJSONObject("payload")
                        ?.optJSONObject("payload")
                        ?.optString("source")
                        ?.trim()
                        ?.ifEmpty { null },
                ).firstOrNull { !it.isNullOrBlank() }
            }
        }

        private fun interactionResponseKindHint(messageSemanticsJson: JSONObject?): String? {
            val interactionState = messageSemanticsJson?.optJSONObject("interactionState")
            return interactionState?.optString("responseKind")?.trim()?.ifEmpty { null }
        }

        private fun parseMessageQuote(rawJson: JSONObject?): ChatMessageQuote? {
            if (rawJson == null) {
                return null
            }

            // A quote without a messageId is discarded, even if other fields are present.
            val id = rawJson.optString("messageId").trim()
            if (id.isEmpty()) {
                return null
            }

            // A blank status defaults to "active"; every other blank field becomes null.
            return ChatMessageQuote(
                id = id,
                senderAccountId = rawJson.optString("senderAccountId").trim().ifEmpty { null },
                kind = rawJson.optString("kind").trim().ifEmpty { null },
                status = rawJson.optString("status").trim().ifEmpty { "active" },
                textPreview = rawJson.optString("textPreview").trim().ifEmpty { null },
                mediaKind = rawJson.optString("mediaKind").trim().ifEmpty { null },
                createdAt = rawJson.optString("createdAt").trim().ifEmpty { null },
            )
        }

        // Prefers a positive reported duration, then the span between the timestamps; otherwise keeps only an explicit zero.
        private fun resolveCallSummaryDurationSec(durationSec: Int?, startedAt: String?, endedAt: String?): Int? {
            if (durationSec != null && durationSec > 0) {
                return durationSec
            }

            val sanitizedStartedAt = startedAt?.trim()?.ifEmpty { null } ?: return durationSec?.takeIf { it == 0 }
            val sanitizedEndedAt = endedAt?.trim()?.ifEmpty { null } ?: return durationSec?.takeIf { it == 0 }
            val started = runCatching { Instant.parse(sanitizedStartedAt) }.getOrNull() ?: return durationSec?.takeIf { it == 0 }
            val ended = runCatching { Instant.parse(sanitizedEndedAt) }.getOrNull() ?: return durationSec?.takeIf { it == 0 }
            // Worked example: 10:00:00Z to 10:01:30Z gives 90. An end at or before the start gives
            // zero or less, so the result falls back to an explicit reported zero, else null.
            return Duration.between(started, ended).seconds.toInt().takeIf { it > 0 } ?: durationSec?.takeIf { it == 0 }
        }

        private fun parseCallSummary(metadataJson: JSONObject?): ChatCallSummary? {
            if (metadataJson == null) {
                return null
            }

            // A nested callSummary object takes precedence. The top-level metadata is used only
            // when it is itself flagged as a call-summary card.
            val summary = when {
                metadataJson.optJSONObject("callSummary") != null -> metadataJson.optJSONObject("callSummary")
                metadataJson.optString("cardType").trim().equals("call-summary", ignoreCase = true) -> metadataJson
                else -> null
            } ?: return null

            // The lambda's return leaves parseCallSummary, so a summary without a callSessionId
            // yields no summary at all.
            val callSessionId = summary.optString("callSessionId").trim().ifEmpty { return null }
            // The same start value, which falls back to connectedAt, is both stored and used to
            // derive the duration.
            val startedAt = firstNonBlank(summary.optString("startedAt"), summary.optString("connectedAt"))
            val endedAt = firstNonBlank(summary.optString("endedAt"))

            // A missing or negative durationSec is read as -1 and passed on as null, so only real
            // values reach the resolver. callScene is lowercased with Locale.ROOT so the result
            // does not depend on the device locale.
            return ChatCallSummary(
                callSessionId = callSessionId,
                mediaMode = summary.optString("mediaMode").trim().ifEmpty { "voice" },
                outcome = summary.optString("outcome").trim().ifEmpty { "completed" },
                startedAt = startedAt,
                endedAt = endedAt,
                durationSec = resolveCallSummaryDurationSec(
                    durationSec = summary.optInt("durationSec", -1).takeIf { it >= 0 },
                    startedAt = startedAt,
                    endedAt = endedAt,
                ),
                endedByAccountId = summary.optString("endedByAccountId").trim().ifEmpty { null },
                initiatorAccountId = summary.optString("initiatorAccountId").trim().ifEmpty { null },
                coReadingSessionId = summary.optString("coReadingSessionId").trim().ifEmpty { null },
                callScene = summary.optString("callScene").trim().lowercase(Locale.ROOT).ifEmpty { null },
            )
        }

        internal fun parseCoReadingResultTimelineCardMetadata(rawMetadataJson: String): ChatTimelineCard? {
            // Unparseable metadata yields no card rather than an exception.
            val metadata = runCatching { SimpleJsonObject.parse(rawMetadataJson) }.getOrNull() ?: return null
            // A card without a cardId is dropped.
            val cardId = metadata.string("cardId") ?: return null
            // Reader and recipient are read from the direction object, not from the top level.
            val payload = metadata.obj("direction")
            val reader = payload?.obj("reader")
            val recipient = payload?.obj("recipient")
            val navigation = metadata.obj("navigation")
            // Keys inside the navigation object win over top-level keys. If none is present as a
            // boolean, the result is null rather than false.
            val canOpen = navigation.optionalBoolean("canOpen")
                ?: navigation.optionalBoolean("canNavigate")
                ?: metadata.optionalBoolean("navigationAvailable")
                ?: metadata.optionalBoolean("canOpen")
                ?: metadata.optionalBoolean("canNavigate")
            // Any string reason wins. removedFromAlbum adds a reason only when it is true; false
            // or absent leaves the result null.
            val unavailableReason = firstNonBlank(
                navigation?.string("unavailableReason"),
                navigation?.string("availability"),
                navigation?.string("availabilityStatus"),
                navigation?.string("governanceStatus"),
                metadata.string("unavailableReason"),
                metadata.string("availability"),
                metadata.string("availabilityStatus"),
                metadata.string("governanceStatus"),
            ) ?: navigation.optionalBoolean("removedFromAlbum")?.takeIf { it }?.let {
                "removed_from_album"
            }
            return ChatTimelineCard(
                type = ChatTimelineCardType.CO_READING_RESULT,
                cardId = cardId,
                title = metadata.string("title"),
                description = metadata.string("summaryText") ?: metadata.string("summary") ?: metadata.string("overview"),
                author = metadata.string("author"),
                performerLabel = metadata.string("performerLabel"),
                sourceActorAccountId = reader?.string("accountId"),
                sourceActorDisplayName = reader?.string("displayName"),
                sourceActorAvatarUrl = reader?.string("avatarUrl"),
                targetAccountId = recipient?.string("accountId"),
                targetDisplayName = recipient?.string("displayName"),
                targetAvatarUrl = recipient?.string("avatarUrl"),
                recordId = firstNonBlank(metadata.string("workId"), metadata.string("recordId"), metadata.string("coReadingRecordId")),
                navigationAvailable = canOpen,
                unavailableReason = unavailableReason,
                durationMs = runCatching { metadata.getInt("durationMs") }.getOrNull(),
                contentId = metadata.string("contentId"),
                status = metadata.string("status"),
                sessionMode = metadata.string("sessionMode"),
                spaceId = metadata.string("spaceId"),
                actorAccountId = metadata.string("actorAccountId"),
                updatedAt = metadata.string("updatedAt"),
                publishedAt = firstNonBlank(metadata.string("publishedAt"), metadata.string("completedAt"), metadata.string("createdAt")),
            )
        }

        internal fun parsePelvaniaContractTimelineCardMetadata(
            rawMetadataJson: String,
            messageBody: String? = null,
            senderAccountId: String? = null,
        ): ChatTimelineCard? {
            val metadata = runCatching { SimpleJsonObject.parse(rawMetadataJson) }.getOrNull() ?: return null
            return parsePelvaniaContractPointerCard(
                metadata = metadata,
                messageBody = messageBody,
                senderAccountId = senderAccountId,
            )
        }

        /**
         * A missing receiver or key gives null, and any failure in requiredBoolean is also turned
         * into null instead of propagating.
         */
        private fun SimpleJsonObject?.optionalBoolean(key: String): Boolean? {
            if (this == null || !has(key)) return null
            return runCatching { requiredBoolean(key) }.getOrNull()
        }
    }
}
