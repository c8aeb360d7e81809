package com.pelvania.mobile.chat

class ChatRepository(
    private val realtimeMerger: ChatRealtimeMerger,
) {

    /**
     * Only delivered items (neither pending nor failed) that are not yet read need a read sync.
     */
    private fun shouldSyncReadForItem(item: ChatMessageItem): Boolean =
        item.sendState != "pending" && item.sendState != "failed" && item.readState != "read"

    /**
     * Image, video and voice-note keep their pending media. The kind is matched ignoring case and
     * surrounding spaces.
     */
    private fun shouldDeleteDeliveredPendingMedia(item: ChatMessageItem): Boolean =
        item.kind.trim().lowercase() !in setOf("image", "video", "voice-note")

    private fun mergeServerHistoryWithLocalState(
        serverItems: List<ChatMessageItem>,
        mirroredItems: List<ChatMessageItem>,
    ): List<ChatMessageItem> {
        // The server list goes through the merger on its own first so it forms the base that
        // local-only items are merged onto.
        val serverAuthoritative = realtimeMerger.merge(emptyList(), serverItems)
        // Pending items that the server history lacks become failed. Failed items stay. Sent items
        // are kept only for retryable media that still has a local file. All others are dropped in
        // favour of the server copy.
        val localOnly = mirroredItems.mapNotNull { item ->
            when (item.sendState) {
                "pending" -> item.copy(sendState = "failed")
                "failed" -> item
                "sent" -> item.takeIf { isRetryableOutgoingMediaKind(it.kind) &&
                    !it.localAttachmentPath.isNullOrBlank() }
                else -> null
            }
        }
        // With nothing local to add, the second merge is skipped.
        return if (localOnly.isEmpty()) serverAuthoritative else realtimeMerger.merge(serverAuthoritative, localOnly)
    }

    private fun busyPromptDraftLabelForKind(kind: String): String = when (kind.trim().lowercase()) {
        "image" -> "图片"
        "video" -> "视频"
        "voice-note" -> "语音消息"
        else -> "消息"
    }

    private fun applyRealtimeReadState(
        currentState: ChatThreadState,
        event: ChatRealtimeEvent,
    ): ChatThreadState {
        val messageId = realtimeMessageId(event).orEmpty()
        if (messageId.isEmpty()) return currentState
        // Unchanged unless the event itself says read or at least one receipt has status read.
        if (event.readState != "read" && event.receipts.none { it.status == "read" }) return currentState
        // Prefer the event's own readAt; otherwise take the latest receipt time.
        val resolvedReadAt = event.readAt?.trim()?.ifEmpty { null }
            ?: event.receipts
                .map { it.handledAt.trim() }
                .filter { it.isNotEmpty() }
                .maxOrNull()
        // Receipt times are compared as strings, so the max is the latest time only when all share
        // one sortable format. Without any usable time, nothing is marked.
        if (resolvedReadAt.isNullOrEmpty()) return currentState
        val updatedItems = updateMessageReadState(
            items = currentState.items,
            messageId = messageId,
            readAt = resolvedReadAt,
        )
        // Skips persisting the thread when no item changed.
        if (updatedItems == currentState.items) return currentState
        rememberThread(currentState.threadId, updatedItems, currentState.nextCursor)
        return currentState.copy(items = updatedItems)
    }

    private fun applyRealtimeRecallState(
        currentState: ChatThreadState,
        event: ChatRealtimeEvent,
    ): ChatThreadState {
        val messageId = realtimeMessageId(event).orEmpty()
        if (messageId.isEmpty()) return currentState
        var changed = false
        val updatedItems = currentState.items.map { item ->
            if (matchesMessageId(item, messageId)) {
                changed = true
                // Replace the body with the recalled label, take recall metadata from the
                // event when present and clear the message's media fields.
                item.copy(
                    text = recalledBodyLabel(),
                    status = "recalled",
                    recalledAt = event.recalledAt?.trim()?.takeIf { it.isNotEmpty() }
                        ?: item.recalledAt,
                    recalledByAccountId = event.recalledByAccountId?.trim()?.takeIf { it.isNotEmpty() }
                        ?: item.recalledByAccountId,
                    attachmentUrl = null,
                    attachmentMimeType = null,
                    attachmentSizeBytes = null,
                    localAttachmentPath = null,
                )
            } else {
                item
            }
        }
        if (!changed) return currentState
        rememberThread(currentState.threadId, updatedItems, currentState.nextCursor)
        return currentState.copy(items = updatedItems)
    }

    private fun updateMessageReadState(
        items: List<ChatMessageItem>,
        messageId: String,
        readAt: String,
    ): List<ChatMessageItem> {
        val normalizedMessageId = messageId.trim()
        val normalizedReadAt = readAt.trim()
        if (normalizedMessageId.isEmpty() || normalizedReadAt.isEmpty()) return items
        var changed = false
        val updatedItems = items.map { item ->
            if (!matchesMessageId(item, normalizedMessageId)) return@map item
            // Already read with the same time is a no-op, so repeated events change nothing.
            if (item.readState == "read" && item.readAt == normalizedReadAt) return@map item
            changed = true
            item.copy(readState = "read", readAt = normalizedReadAt)
        }
        // The original list instance comes back when nothing changed, so callers can cheaply
        // detect a no-op.
        return if (changed) updatedItems else items
    }

    private fun updateMessageSendState(
        items: List<ChatMessageItem>,
        clientMessageId: String?,
        sendState: String,
        status: String? = null,
    ): List<ChatMessageItem> {
        val normalizedClientMessageId = clientMessageId?.trim().orEmpty()
        val normalizedSendState = sendState.trim()
        val normalizedStatus = status?.trim()?.takeIf { it.isNotEmpty() }
        // A blank client id or send state leaves the items untouched.
        if (normalizedClientMessageId.isEmpty() || normalizedSendState.isEmpty()) return items
        var changed = false
        val updatedItems = items.map { item ->
            if (!matchesClientMessageId(item, normalizedClientMessageId)) return@map item
            // A null status keeps the item's own status and leaves the timeline card as is. Then
            // only sendState decides whether anything changes.
            val statusCode = normalizedStatus ?: item.status
            if (item.sendState == normalizedSendState && (normalizedStatus == null || item.status == normalizedStatus)) {
                return@map item
            }
            changed = true
            item.copy(
                status = statusCode,
                sendState = normalizedSendState,
                timelineCard = item.timelineCard?.let { card ->
                    normalizedStatus?.let { card.copy(status = it) } ?: card
                },
            )
        }
        return if (changed) updatedItems else items
    }

    private fun normalizeMessageQuote(value: ChatMessageQuote): ChatMessageQuote? {
        val messageId = value.messageId.trim()
        // A quote without a message id is discarded. A blank status defaults to active.
        if (messageId.isEmpty()) return null
        return ChatMessageQuote(
            messageId = messageId,
            senderAccountId = value.senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
            kind = value.kind?.trim()?.takeIf { it.isNotEmpty() },
            status = value.status.trim().ifEmpty { "active" },
            textPreview = value.textPreview?.trim()?.takeIf { it.isNotEmpty() },
            mediaKind = value.mediaKind?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = value.createdAt?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    private fun normalizeCallSummary(value: ChatCallSummary): ChatCallSummary? {
        val callSessionId = value.callSessionId.trim()
        // A summary without a session id is discarded. A negative duration is dropped before
        // resolving from the start and end times.
        if (callSessionId.isEmpty()) return null
        return ChatCallSummary(
            callSessionId = callSessionId,
            mediaMode = value.mediaMode.trim().ifEmpty { "voice" },
            outcome = value.outcome.trim().ifEmpty { "completed" },
            startedAt = value.startedAt?.trim()?.takeIf { it.isNotEmpty() },
            endedAt = value.endedAt?.trim()?.takeIf { it.isNotEmpty() },
            durationSec = resolveCallSummaryDurationSec(
                durationSec = value.durationSec?.takeIf { it >= 0 },
                startedAt = value.startedAt,
                endedAt = value.endedAt,
            ),
            endedByAccountId = value.endedByAccountId?.trim()?.takeIf { it.isNotEmpty() },
            initiatorAccountId = value.initiatorAccountId?.trim()?.takeIf { it.isNotEmpty() },
            coReadingSessionId = value.coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() },
            callScene = value.callScene?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
        )
    }

}
