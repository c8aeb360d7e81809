package com.pelvania.mobile.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.io.ByteArrayOutputStream
import java.util.Locale

class ChatRepository internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val activeSpaceIdReader: () -> String?,
    private val mirrorReader: () -> ChatMirrorSnapshot,
    private val resolveDefaultThreadCall: suspend (NativeAuthSessionSnapshot, String) -> ChatResolvedThread,
    private val messageTimestampFactory: () -> String
) {
    private fun readHiddenMessageKeys(threadId: String): Set<String> {
        val mirror = mirrorReader()
        // Hidden keys are stored for the mirrored thread only, so any other thread is shown
        // unfiltered.
        if (mirror.threadId != threadId) {
            return emptySet()
        }
        return mirror.hiddenMessageKeys
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .toSet()
    }

    private fun applyHiddenMessageFilter(
        items: List<ChatMessageItem>,
        hiddenMessageKeys: Set<String>
    ): List<ChatMessageItem> {
        if (hiddenMessageKeys.isEmpty()) {
            return items
        }
        return items.filterNot { item ->
            val stableKey = chatMessageStableKey(item) ?: return@filterNot false
            hiddenMessageKeys.contains(stableKey)
        }
    }

    internal fun realtimeEventToMessageItem(event: ChatRealtimeEvent): ChatMessageItem? {
        // This topic never produces a timeline message.
        if (event.topic == "decision_wheel.animation_ready") {
            return null
        }
        val threadId = event.threadId.trim()
        val messageId = realtimeMessageId(event).orEmpty()
        if (threadId.isEmpty() || messageId.isEmpty()) {
            return null
        }
        // A missing or blank kind is treated as plain text.
        val kind = event.kind?.trim().orEmpty().ifEmpty { "text" }
        // Realtime messages are always built as active and sent; only the read state comes from
        // the event, defaulting to unread.
        return ChatMessageItem(
            threadId = threadId,
            messageId = messageId,
            clientMessageId = event.clientMessageId?.trim()?.takeIf(String::isNotEmpty),
            senderAccountId = event.senderAccountId?.trim()?.takeIf(String::isNotEmpty),
            senderType = event.senderType?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotEmpty),
            body = event.text?.ifEmpty { null }
                ?: event.preview?.trim()?.takeIf(String::isNotEmpty)
                ?: defaultBodyForKind(kind),
            createdAt = event.createdAt?.trim()?.takeIf(String::isNotEmpty) ?: messageTimestampFactory(),
            kind = kind,
            status = "active",
            delivery = "sent",
            readState = event.readState?.trim()?.takeIf(String::isNotEmpty) ?: "unread",
            readAt = event.readAt?.trim()?.takeIf(String::isNotEmpty),
            mediaKey = event.mediaKey?.trim()?.takeIf(String::isNotEmpty),
            mediaMimeType = event.mediaMimeType?.trim()?.takeIf(String::isNotEmpty),
            mediaUrl = event.mediaSignedUrl?.trim()?.takeIf(String::isNotEmpty),
            durationMs = event.durationMs?.takeIf { it >= 0 },
            source = event.mediaSource?.trim()?.takeIf(String::isNotEmpty),
            interactionType = event.interactionType
                ?: resolvePairChatInteractionType(kind = kind, body = event.preview),
            interactionSource = event.interactionSource?.trim()?.takeIf(String::isNotEmpty),
            callSummary = event.callSummary?.let(::normalizeCallSummary),
            timelineCard = event.timelineCard?.let(::normalizeTimelineCard),
            originalAppendSequence = event.originalAppendSequence,
            lastActivityAt = event.lastActivityAt,
            lastActivityActorAccountId = event.lastActivityActorAccountId,
            activitySequence = event.activitySequence,
            stateVersion = event.stateVersion
        )
    }

    private fun realtimeMessageId(event: ChatRealtimeEvent): String? {
        // Falls back to the aggregate id when the event has no message id of its own.
        return event.messageId?.trim()?.takeIf(String::isNotEmpty)
            ?: event.aggregateId.trim().takeIf(String::isNotEmpty)
    }

    private fun shouldHydrateThreadFromRealtime(event: ChatRealtimeEvent): Boolean {
        if (event.topic != "message.created") {
            return false
        }
        // A missing kind never triggers hydration. Matching ignores case and surrounding spaces.
        val normalizedKind = event.kind?.trim()?.lowercase(Locale.ROOT) ?: return false
        return normalizedKind in setOf(
            "coupon-message",
            "voice-note",
            "paired-interaction-result",
            "emotion-ping",
            "ai-message",
            "decision-wheel-card",
            "text",
            "image",
            "video"
        )
    }

    private fun normalizeCurrentItems(
        expectedThreadId: String,
        currentItems: List<ChatMessageItem>
    ): List<ChatMessageItem> {
        return currentItems.mapNotNull { item ->
            normalizeMessageItem(expectedThreadId = expectedThreadId, item = item, allowBlankThreadId = true)
        }
    }

    private fun normalizeOutgoingMediaDraft(
        draft: ChatOutgoingMediaDraft
    ): ChatOutgoingMediaDraft {
        val kind = draft.kind.trim().lowercase(Locale.ROOT)
        // The kind is lowercased before this check, so "Image" is accepted. A failed require
        // throws IllegalArgumentException.
        require(isRetryableOutgoingMediaKind(kind)) {
            "Only image, video, or voice-note media messages are supported."
        }
        val mimeType = draft.mimeType.trim()
        require(mimeType.isNotEmpty()) { "Attachment mime type is required." }
        require(draft.bytes.isNotEmpty()) { "Attachment bytes are required." }
        return ChatOutgoingMediaDraft(
            kind = kind,
            mimeType = mimeType,
            bytes = draft.bytes,
            fileName = draft.fileName?.trim()?.takeIf(String::isNotEmpty),
            durationMs = draft.durationMs?.takeIf { it >= 0 },
            source = draft.source?.trim()?.takeIf(String::isNotEmpty)
        )
    }

    internal fun optimizeOutgoingMediaDraft(
        draft: ChatOutgoingMediaDraft
    ): ChatOutgoingMediaDraft {
        // Any failure below, including running out of memory while decoding, falls back to the
        // unmodified draft rather than failing the send.
        if (!shouldOptimizeOutgoingImageDraftForUpload(draft)) {
            return draft
        }
        return try {
            // This first pass only reads the image size and allocates no pixels. A non-positive
            // width or height means the bytes could not be decoded, so the draft is sent
            // unchanged.
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(draft.bytes, 0, draft.bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                draft
            } else {
                val bitmap = BitmapFactory.Options().apply {
                    inSampleSize = sampledBitmapScale(
                        width = bounds.outWidth,
                        height = bounds.outHeight,
                        maxDimensionPx = CHAT_OUTGOING_IMAGE_MAX_DIMENSION_PX
                    )
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }.let { decodeOptions ->
                    BitmapFactory.decodeByteArray(draft.bytes, 0, draft.bytes.size, decodeOptions)
                } ?: return draft
                val output = ByteArrayOutputStream()
                try {
                    val compressed = bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        CHAT_OUTGOING_IMAGE_JPEG_QUALITY,
                        output
                    )
                    if (!compressed) return draft
                    val optimizedBytes = output.toByteArray()
                    // Keep the original when re-encoding does not make it smaller.
                    if (optimizedBytes.isEmpty() || optimizedBytes.size >= draft.bytes.size) {
                        draft
                    } else {
                        // The re-encoded bytes are always JPEG, so the mime type and file
                        // extension are changed to match.
                        draft.copy(
                            mimeType = "image/jpeg",
                            bytes = optimizedBytes,
                            fileName = normalizedCompressedImageFileName(draft.fileName)
                        )
                    }
                } finally {
                    // This also runs on the early return when compress fails, so the decoded
                    // bitmap is always released.
                    bitmap.recycle()
                    runCatching { output.close() }
                }
            }
        } catch (error: OutOfMemoryError) {
            draft
        } catch (error: Exception) {
            draft
        }
    }

    private fun normalizedCompressedImageFileName(fileName: String?): String? {
        val normalized = fileName?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // "IMG_01.png" becomes "IMG_01.jpg", "scan" with no dot becomes "scan.jpg", and ".png"
        // leaves an empty stem and becomes "photo.jpg". A null or blank name stays null.
        val stem = normalized.substringBeforeLast('.', normalized).trim()
        return if (stem.isEmpty()) {
            "photo.jpg"
        } else {
            "$stem.jpg"
        }
    }

    private fun sampledBitmapScale(
        width: Int,
        height: Int,
        maxDimensionPx: Int
    ): Int {
        var inSampleSize = 1
        var sampledWidth = width
        var sampledHeight = height
        // Halves both sides until neither exceeds the limit, so the scale is always a power of
        // two. Example: 4000x3000 with a limit of 1600 gives 2000x1500, then 1000x750, so the
        // result is 4. A zero or negative size skips the loop and returns 1.
        while (sampledWidth > maxDimensionPx || sampledHeight > maxDimensionPx) {
            inSampleSize *= 2
            sampledWidth /= 2
            sampledHeight /= 2
        }
        return inSampleSize.coerceAtLeast(1)
    }

    private fun buildPendingMediaItem(
        threadId: String,
        clientMessageId: String,
        kind: String,
        mimeType: String,
        localAttachmentPath: String,
        fileName: String?,
        durationMs: Int?,
        source: String?
    ): ChatMessageItem {
        val normalizedKind = kind.trim().lowercase(Locale.ROOT)
        return ChatMessageItem(
            threadId = threadId,
            messageId = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = currentAccountId(),
            body = fileName?.trim()?.takeIf(String::isNotEmpty) ?: defaultBodyForKind(normalizedKind),
            createdAt = messageTimestampFactory(),
            kind = normalizedKind,
            status = "active",
            delivery = "pending",
            mediaMimeType = mimeType.trim(),
            localAttachmentPath = localAttachmentPath.trim(),
            attachmentFileName = fileName?.trim()?.takeIf(String::isNotEmpty),
            durationMs = durationMs,
            source = source?.trim()?.takeIf(String::isNotEmpty)
        )
    }

    private suspend fun resolveMirroredSpaceThreadId(
        session: NativeAuthSessionSnapshot
    ): String? {
        val spaceId = readActiveRelationshipSpaceId() ?: return null
        // Returns null when no space is active or the resolved thread id is blank.
        return resolveDefaultThreadCall(session, spaceId).threadId.trim().takeIf { it.isNotEmpty() }
    }

    private fun readActiveRelationshipSpaceId(): String? {
        return activeSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun requireSession(): NativeAuthSessionSnapshot {
        // Throws IllegalStateException when no session is present.
        return currentSessionReader() ?: error("请先登录后再查看聊天记录。")
    }

    fun currentAccountId(): String? {
        return currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun currentEndpointId(): String? {
        return currentSessionReader()?.endpointId?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun currentRelationshipSpaceId(): String? {
        return readActiveRelationshipSpaceId()
    }

    companion object {
        private const val CHAT_OUTGOING_IMAGE_MAX_DIMENSION_PX = 1600
        private const val CHAT_OUTGOING_IMAGE_JPEG_QUALITY = 82
    }
}
