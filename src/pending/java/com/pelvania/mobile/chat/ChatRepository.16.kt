package com.pelvania.mobile.chat

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.net.URL

/**
 * All I/O is injected as lambdas. Every default returns null, an empty list or does nothing, so a
 * test can build the repository and supply only the calls it exercises. fromContext wires the real
 * implementations.
 */
class ChatRepository(
    private val readSession: () -> NativeAuthSessionSnapshot? = { null },
    private val writeSession: (NativeAuthSessionSnapshot?) -> Unit = {},
    private val readAppMirror: () -> AppBootstrapSnapshot? = { null },
    private val readChatMirror: () -> ChatBootstrapSnapshot? = { null },
    private val writeChatMirror: (ChatBootstrapSnapshot) -> Unit = {},
    private val readThread: suspend (NativeAuthSessionSnapshot) -> ChatThreadSnapshot? = { null },
    private val readPage: suspend (NativeAuthSessionSnapshot, String) -> ChatConversationPageSnapshot? = { _, _ -> null },
    private val readHistory: suspend (NativeAuthSessionSnapshot, String, String?, Int, String) -> ChatConversationPageSnapshot? =
        { _, _, _, _, _ -> null },
    private val sendRemote: suspend (NativeAuthSessionSnapshot, String, String?, String, String?) -> ChatMessageSnapshot? =
        { _, _, _, _, _ -> null },
    private val sendMediaRemote: suspend (NativeAuthSessionSnapshot, String, String?, String, String, String?) -> ChatMessageSnapshot? =
        { _, _, _, _, _, _ -> null },
    private val uploadMediaBytes: suspend (String, ByteArray, String, Map<String, String>) -> Unit = { _, _, _, _ -> },
    private val sendTimelineCard: suspend (NativeAuthSessionSnapshot, ChatSendTimelineCardRequest) -> ChatMessageSnapshot? =
        { _, _ -> null },
    private val createUpload: suspend (NativeAuthSessionSnapshot, String, String?, String, String, String, Long, String?) -> NativeWeChatMediaUploadIntent? =
        { _, _, _, _, _, _, _, _ -> null },
    private val writePresence: suspend (NativeAuthSessionSnapshot, String, ChatPresenceWriteRequest) -> ChatPresenceSnapshot? =
        { _, _, _ -> null },
    private val updatePollVote: suspend (NativeAuthSessionSnapshot, String, ChatUpdatePollMessageVoteRequest) -> ChatMessageSnapshot? =
        { _, _, _ -> null },
    private val markUploadUploaded: suspend (NativeAuthSessionSnapshot, String) -> NativeWeChatMediaUploadIntent? =
        { _, _ -> null },
    private val readMessageTimelineContext: suspend (NativeAuthSessionSnapshot, String, String?, String?, String?) -> ChatMessageTimelineContextSnapshot? =
        { _, _, _, _, _ -> null },
    private val uploadTimelineCover: suspend (NativeAuthSessionSnapshot, String, ByteArray, String, String?) -> ChatTimelineCoverUploadResponse? =
        { _, _, _, _, _ -> null },
    private val simpleFetchBytes: suspend (NativeAuthSessionSnapshot, String, Map<String, String>, String?) -> ByteArray? =
        { _, _, _, _ -> null },
    private val recallMessage: suspend (NativeAuthSessionSnapshot, String, String?, String?) -> ChatMessageSnapshot? =
        { _, _, _, _ -> null },
    private val uploadTranscode: ((String, ByteArray, String) -> NativeWeChatMediaUploadIntent)? = null,
    private val prepareImageForUpload: ((ChatOutgoingMediaDraft) -> ChatOutgoingMediaDraft)? = null,
    private val nowMillis: (() -> Long)? = null,
    private val createClientMessageId: (() -> String)? = null,
    private val savePendingMedia: (String, String, ChatQueuedMediaDraft, Boolean) -> Unit = { _, _, _, _ -> },
    private val transcodeVoiceNote: suspend (ByteArray, String) -> ByteArray? = { _, _ -> null },
    private val readPendingMedia: (String) -> List<ChatQueuedMediaDraft> = { emptyList() },
    private val removePendingMedia: (String) -> Unit = {},
    private val uploadCoordinator: ChatMediaUploadCoordinator? = null
) {
    // Returns null for null, empty or whitespace-only input. It also returns null for any parse
    // failure, including a missing "type", because the whole body runs inside runCatching. A
    // malformed card is dropped and never throws.
    private fun parseSerializedTimelineCard(rawJson: String?): ChatTimelineCard? {
        val normalizedRaw = rawJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            val root = SimpleJsonObject.parse(normalizedRaw)
            // An unknown type name makes valueOf throw. That discards the whole card rather than
            // guessing a type.
            val type =
                runCatching { ChatTimelineCardType.valueOf(root.requiredString("type")) }.getOrNull()
                    ?: return@runCatching null
            // This flag is stored as a string. toBooleanStrictOrNull accepts only exactly "true"
            // or "false", so "TRUE", "1" or "yes" become null.
            val navigationAvailable = root.string("coReadingNavigationAvailable")
                ?.toBooleanStrictOrNull()
            val durationMs = root.string("durationMs")?.toIntOrNull()
            val previewLines = root.stringList("previewLines")
            // -1 is the "absent" sentinel, and any negative value counts as absent. Index 0 is a
            // valid poem.
            val poemIndex = root.long("poemIndex", -1L).takeIf { it >= 0L }?.toInt()
            // Revisions count from 1, so a stored 0 is treated as absent, unlike poemIndex.
            val revisionNumber = root.long("revisionNumber", -1L).takeIf { it >= 1L }?.toInt()
            // Values outside 0..5 are dropped to null, not clamped. A stored 6 becomes null, not
            // 5. replacementsRemaining below uses the same rule.
            val replacementCount = root.long("replacementCount", -1L).takeIf { it in 0L..5L }?.toInt()
            // The has() check keeps "key missing" (null) apart from an explicit false.
            val refreshAvailable = if (root.has("refreshAvailable")) root.boolean("refreshAvailable") else null
            // Participants that normalizeDecisionWheelParticipant rejects are dropped, so the list
            // can be shorter than the stored one.
            val decisionWheelParticipants = root.objectList("decisionWheelParticipants").mapNotNull { participant ->
                normalizeDecisionWheelParticipant(ChatDecisionWheelParticipant(
                    accountId = participant.string("accountId"),
                    displayName = participant.string("displayName"),
                    avatarUrl = participant.string("avatarUrl")
                ))
            }
            val decisionWheelRandomMethod = root.string("decisionWheelRandomMethod")
            val decisionWheelAnimationPlayback = root.string("decisionWheelAnimationPlayback")
            val decisionWheelRecallAllowed = if (root.has("decisionWheelRecallAllowed")) root.boolean("decisionWheelRecallAllowed") else null
            val lifecycleStatus = root.string("lifecycleStatus")
            // Sequences and stateVersion treat 0 as valid. Only negative or missing values become
            // null.
            val originalAppendSequence = root.long("originalAppendSequence", -1L).takeIf { it >= 0L }
            val activitySequence = root.long("activitySequence", -1L).takeIf { it >= 0L }
            val stateVersion = root.long("stateVersion", -1L).takeIf { it >= 0L }
            // Duplicate actions collapse, and the stored order is not kept.
            val allowedActions = root.stringList("allowedActions").toSet()
            val updatedAt = root.string("updatedAt")
            val startedAt = root.string("startedAt")
            val completedAt = root.string("completedAt")
            val contractAction = root.string("contractAction")
            val contractExpiresAt = root.string("contractExpiresAt")
            val contractInvitationId = root.string("contractInvitationId")
            val contractTerminationRequestId = root.string("contractTerminationRequestId")
            val contractTaskId = root.string("contractTaskId")
            val contractRewardClaimId = root.string("contractRewardClaimId")
            val contractActorAction = root.string("contractActorAction")
            val contractParticipantScope = root.string("contractParticipantScope")
            val contractInitiatorAction = root.string("contractInitiatorAction")
            val contractInviteeAction = root.string("contractInviteeAction")
            val contractRequesterAction = root.string("contractRequesterAction")
            val contractCounterpartyAction = root.string("contractCounterpartyAction")
            normalizeTimelineCard(ChatTimelineCard(
                type = type,
                title = root.string("title"),
                body = root.string("body"),
                summaryText = root.string("summaryText"),
                cardId = root.string("cardId"),
                couponId = root.string("couponId"),
                couponThreadId = root.string("couponThreadId"),
                cardKind = root.string("cardKind"),
                visibility = root.string("visibility"),
                ownerAccountId = root.string("ownerAccountId"),
                quizSessionId = root.string("quizSessionId"),
                author = root.string("author"),
                performerLabel = root.string("performerLabel"),
                coReadingReaderAccountId = root.string("coReadingReaderAccountId"),
                coReadingReaderDisplayNameValue = root.string("coReadingReaderDisplayName"),
                coReadingReaderAvatarUrl = root.string("coReadingReaderAvatarUrl"),
                coReadingRecipientAccountId = root.string("coReadingRecipientAccountId"),
                coReadingRecipientDisplayNameValue = root.string("coReadingRecipientDisplayName"),
                coReadingRecipientAvatarUrl = root.string("coReadingRecipientAvatarUrl"),
                coReadingRecordId = root.string("coReadingRecordId"),
                coReadingNavigationAvailable = navigationAvailable,
                coReadingUnavailableReason = root.string("coReadingUnavailableReason"),
                durationMs = durationMs,
                previewText = root.string("previewText"),
                previewLines = previewLines,
                contentId = root.string("contentId"),
                poemIndex = poemIndex,
                status = root.string("status"),
                entrySource = root.string("entrySource"),
                sessionMode = root.string("sessionMode"),
                spaceId = root.string("spaceId"),
                actorAccountId = root.string("actorAccountId"),
                issuerAccountId = root.string("issuerAccountId"),
                recipientAccountId = root.string("recipientAccountId"),
                usedByAccountId = root.string("usedByAccountId"),
                hint = root.string("hint"),
                revisionId = root.string("revisionId"),
                revisionNumber = revisionNumber,
                replacementCount = replacementCount,
                replacementsRemaining = root.long("replacementsRemaining", -1L)
                    .takeIf { it in 0L..5L }
                    ?.toInt(),
                refreshAvailable = refreshAvailable,
                nextReplaceAllowedAt = root.string("nextReplaceAllowedAt"),
                decisionWheelParticipants = decisionWheelParticipants,
                decisionWheelResultAccountId = root.string("decisionWheelResultAccountId"),
                decisionWheelGeneratedAt = root.string("decisionWheelGeneratedAt"),
                decisionWheelRandomMethod = decisionWheelRandomMethod,
                decisionWheelAnimationPlayback = decisionWheelAnimationPlayback,
                decisionWheelRecallAllowed = decisionWheelRecallAllowed,
                lifecycleStatus = lifecycleStatus,
                contentAvailability = root.string("contentAvailability"),
                lastActivityAt = root.string("lastActivityAt"),
                lastActivityActorAccountId = root.string("lastActivityActorAccountId"),
                originalAppendSequence = originalAppendSequence,
                activitySequence = activitySequence,
                stateVersion = stateVersion,
                allowedActions = allowedActions,
                updatedAt = updatedAt,
                startedAt = startedAt,
                completedAt = completedAt,
                contractAction = contractAction,
                contractExpiresAt = contractExpiresAt,
                contractInvitationId = contractInvitationId,
                contractTerminationRequestId = contractTerminationRequestId,
                contractTaskId = contractTaskId,
                contractRewardClaimId = contractRewardClaimId,
                contractActorAction = contractActorAction,
                contractParticipantScope = contractParticipantScope,
                contractInitiatorAction = contractInitiatorAction,
                contractInviteeAction = contractInviteeAction,
                contractRequesterAction = contractRequesterAction,
                contractCounterpartyAction = contractCounterpartyAction
            ))
        }.getOrNull()
    }

    // Matching ignores case and surrounding whitespace, so " Image " counts. Any other kind is not
    // retryable.
    private fun isRetryableOutgoingMediaKind(value: String): Boolean {
        return when (value.trim().lowercase()) {
            "voice-note", "image", "video" -> true
            else -> false
        }
    }

    // Only voice notes get their own purpose. Image, video and any unrecognized kind all use
    // "chat-import".
    private fun uploadIntentPurposeForKind(kind: String): String {
        return when (kind.trim().lowercase()) {
            "voice-note" -> "voice-note"
            else -> "chat-import"
        }
    }

    // These are user-facing Chinese messages. The wording depends on whether the host can be
    // parsed from the URL and whether the error has a non-blank message. With both, the text names
    // host:port and then appends the error text.
    private fun buildMediaUploadFailureMessage(uploadUrl: String, error: Throwable): String {
        val target = describeNetworkTarget(uploadUrl)
        val reason = error.message?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            target != null && reason != null -> "当前媒体上传地址暂时不可用：$target。$reason"
            target != null -> "当前媒体上传地址暂时不可用：$target。"
            reason != null -> "当前媒体上传失败。$reason"
            else -> "当前媒体上传失败，请稍后再试。"
        }
    }

    // Returns null when the URL does not parse or has no host. When no port is written,
    // defaultPort supplies the scheme's port: an https URL without a port yields "host:443". If
    // both are negative, only the host is returned.
    private fun describeNetworkTarget(url: String): String? {
        val parsed = runCatching { URL(url.trim()) }.getOrNull() ?: return null
        val host = parsed.host.trim().takeIf { it.isNotEmpty() } ?: return null
        val port = when {
            parsed.port >= 0 -> parsed.port
            else -> parsed.defaultPort
        }
        return if (port > 0) {
            "$host:$port"
        } else {
            host
        }
    }

    companion object {
        /**
         * Only image drafts qualify. Stickers are excluded (the source is matched
         * case-insensitively), as are MIME types outside this set, such as GIF. A 2.5 MB JPEG
         * returns true. A 2.5 MB GIF or a 1 MB PNG returns false.
         */
        internal fun shouldOptimizeOutgoingImageDraftForUpload(draft: ChatOutgoingMediaDraft): Boolean {
            if (draft.kind.trim().lowercase() != "image") {
                return false
            }
            if (draft.source?.trim()?.equals("pelvania-sticker", ignoreCase = true) == true) {
                return false
            }
            val supportedMimeTypes = setOf(
                "image/jpeg",
                "image/png",
                "image/webp",
                "image/heic",
                "image/heif",
                "image/bmp"
            )
            val normalizedMimeType = draft.mimeType.trim().lowercase()
            if (normalizedMimeType !in supportedMimeTypes) {
                return false
            }
            // The comparison is strictly greater, so a draft of exactly 2,200,000 bytes is left as
            // is.
            return draft.bytes.size > 2_200_000
        }

        /**
         * Every store and lambda captures applicationContext, not the passed context, so the
         * repository does not hold on to an Activity.
         */
        fun fromContext(context: Context, expectedSession: NativeAuthSessionSnapshot?): ChatRepository {
            val applicationContext = context.applicationContext
            val runtimeConfigProvider = RuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(applicationContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(applicationContext))
            // Session reads and saves go through this binding, which is tied to expectedSession.
            val scopedSessionBinding = NativeAuthSessionScopeBinding(sessionStore, expectedSession)
            val appMirrorStore = AppMirrorStore.fromContext(applicationContext)
            val chatMirrorStore = ChatMirrorStore.fromContext(applicationContext)
            // The account id is read once here. The mirror lambdas below stay bound to it for the
            // repository's lifetime.
            val expectedAccountId = scopedSessionBinding.accountId
            val pendingMediaStore = ChatPendingMediaStore.fromContext(applicationContext)
            val bundledDebugCaPem = loadBundledDebugCaPem(applicationContext)
            val scopedSessionReader = scopedSessionBinding::readSession
            val scopedSessionSaver = scopedSessionBinding::saveSession

            // Without a scoped account the mirrors are neither read nor written.
            val readAppMirror: () -> AppBootstrapSnapshot? = if (expectedAccountId == null) {
                { null }
            } else {
                { appMirrorStore.readSnapshot(expectedAccountId) }
            }
            val readChatMirror: () -> ChatBootstrapSnapshot? = if (expectedAccountId == null) {
                { null }
            } else {
                { chatMirrorStore.readSnapshot(expectedAccountId) }
            }
            val writeChatMirror: (ChatBootstrapSnapshot) -> Unit = if (expectedAccountId == null) {
                {}
            } else {
                { snapshot -> chatMirrorStore.saveSnapshot(snapshot, expectedAccountId) }
            }

            val remoteClient = NativeAuthApiClient(
                resolveBaseUrl = runtimeConfigProvider::resolveApiBaseUrl,
                resolveClientVersion = runtimeConfigProvider::resolveClientVersion,
                resolveEndpointId = endpointIdStore::resolveEndpointId,
                caCertPem = bundledDebugCaPem
            )

            // readAppMirror() is called inside each remote lambda rather than once up front. Every
            // request therefore sees the app mirror as stored at call time. simpleFetchBytes is
            // the only remote call that passes no mirror. uploadTranscode, prepareImageForUpload,
            // nowMillis, createClientMessageId and uploadCoordinator keep their null defaults.
            return ChatRepository(
                readSession = scopedSessionReader,
                writeSession = scopedSessionSaver,
                readAppMirror = { readAppMirror() },
                readChatMirror = readChatMirror,
                writeChatMirror = writeChatMirror,
                readThread = remoteClient::readMobileChatThread,
                readPage = { session, path ->
                    remoteClient.readMobileChatPage(session, path, readAppMirror())
                },
                readHistory = { session, threadId, cursor, limit, order ->
                    remoteClient.readMobileChatHistory(session, threadId, cursor, limit, order, readAppMirror())
                },
                sendRemote = { session, threadId, relationshipSpaceId, text, quoteMessageId ->
                    remoteClient.sendMobileChatMessage(session, threadId, relationshipSpaceId, text, quoteMessageId, readAppMirror())
                },
                sendMediaRemote = { session, threadId, relationshipSpaceId, kind, uploadId, quoteMessageId ->
                    remoteClient.sendMobileChatMediaMessage(session, threadId, relationshipSpaceId, kind, uploadId, quoteMessageId, readAppMirror())
                },
                uploadMediaBytes = { uploadUrl, bytes, mimeType, headers ->
                    NativeCurlTransport.uploadMediaBytes(uploadUrl, bytes, mimeType, headers, runtimeConfigProvider, bundledDebugCaPem)
                },
                sendTimelineCard = { session, request ->
                    remoteClient.sendMobileChatTimelineCard(session, request, readAppMirror())
                },
                createUpload = { session, threadId, relationshipSpaceId, kind, mimeType, purpose, byteSize, fileName ->
                    remoteClient.createMobileWeChatMediaUploadIntent(
                        session, threadId, relationshipSpaceId, kind, mimeType, purpose, byteSize, fileName, readAppMirror()
                    )
                },
                writePresence = { session, threadId, request ->
                    remoteClient.writeMobileChatPresence(session, threadId, request, readAppMirror())
                },
                updatePollVote = { session, messageId, request ->
                    remoteClient.updateMobilePollMessageVote(session, messageId, request, readAppMirror())
                },
                markUploadUploaded = { session, uploadId ->
                    remoteClient.markMobileWeChatMediaUploaded(session, uploadId, readAppMirror())
                },
                readMessageTimelineContext = { session, threadId, messageId, beforeCursor, afterCursor ->
                    remoteClient.readMobileChatMessageTimelineContext(session, threadId, messageId, beforeCursor, afterCursor, readAppMirror())
                },
                uploadTimelineCover = { session, threadId, bytes, mimeType, fileName ->
                    remoteClient.uploadMobileChatTimelineCover(session, threadId, bytes, mimeType, fileName, readAppMirror())
                },
                simpleFetchBytes = { session, url, headers, accept ->
                    remoteClient.fetchBytes(session, url, headers, accept)
                },
                recallMessage = { session, threadId, messageId, reason ->
                    remoteClient.recallMobileChatMessage(session, threadId, messageId, reason, readAppMirror())
                },
                savePendingMedia = pendingMediaStore::save,
                transcodeVoiceNote = { bytes, mimeType ->
                    ChatVoiceNoteTranscoder.transcode(applicationContext, bytes, mimeType)
                },
                readPendingMedia = pendingMediaStore::read,
                removePendingMedia = pendingMediaStore::remove
            )
        }

        /**
         * A missing asset yields null. Any other I/O error while opening or reading propagates to
         * fromContext. The same bytes go to both the API client and the curl upload transport.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { input ->
                    input.readBytes()
                }
            } catch (_: FileNotFoundException) {
                null
            }
        }

        /**
         * The query is built in a fixed order: limit, order, then cursor. The limit is clamped to
         * 1..100, a blank order becomes "desc", and a blank cursor is omitted. For example,
         * threadId "t1", cursor " ", limit 500 and order "" give
         * "/message-threads/t1/messages?limit=100&order=desc". threadId is encoded but not
         * trimmed.
         */
        internal fun buildHistoryPath(
            threadId: String,
            cursor: String?,
            limit: Int,
            order: String
        ): String {
            val query = buildList {
                add("limit=${limit.coerceIn(1, 100)}")
                add("order=${encodeQueryValue(order.trim().ifEmpty { "desc" })}")
                cursor?.trim()?.takeIf { it.isNotEmpty() }?.let { normalizedCursor ->
                    add("cursor=${encodeQueryValue(normalizedCursor)}")
                }
            }.joinToString("&")
            return "/message-threads/${encodePathSegment(threadId)}/messages?$query"
        }

        /**
         * A blank relationshipSpaceId is passed as null. quoteMessageId is not trimmed or
         * blank-checked, so an empty string is sent as "". text and clientMessageId are sent
         * exactly as given.
         */
        internal fun buildCreateTextMessageBody(
            threadId: String,
            relationshipSpaceId: String?,
            text: String,
            clientMessageId: String,
            quoteMessageId: String?
        ): String {
            return simpleJsonObject(
                "threadId" to simpleJsonString(threadId),
                "relationshipSpaceId" to relationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
                "text" to simpleJsonString(text),
                "clientMessageId" to simpleJsonString(clientMessageId),
                "quoteMessageId" to quoteMessageId?.let(::simpleJsonString)
            )
        }
    }
}
