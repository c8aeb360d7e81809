package com.pelvania.mobile.records

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeAuthSpaceMember
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.chat.ChatOutgoingMediaDraft
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WorldFeedRepository(
    private val apiClient: NativeAuthApiClient,
    private val personalMode: Boolean = false,
    private val activeRelationshipSpaceId: String? = null,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot?) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { it },
    private val uploadMediaBytesCall: suspend (
        uploadUrl: String,
        bytes: ByteArray,
        requiredHeaders: Map<String, String>,
        mimeType: String,
    ) -> Unit = { uploadUrl, bytes, requiredHeaders, mimeType ->
        uploadWorldBytes(
            uploadUrl = uploadUrl,
            bytes = bytes,
            requiredHeaders = requiredHeaders,
            mimeType = mimeType,
        )
    },
) {
    // Uses a fixed session. The default refresh returns that same session, and saving is a no-op.
    constructor(
        apiClient: NativeAuthApiClient,
        session: NativeAuthSessionSnapshot,
    ) : this(
        apiClient = apiClient,
        currentSessionReader = { session },
    )

    suspend fun loadSnapshot(
        limit: Int = 50,
        source: WorldSourceFilter? = null,
        cursor: String? = null,
    ): WorldRemoteSnapshot =
        withActiveSession("请先登录后再查看${worldSurfaceName()}。") { session ->
            val participants = loadParticipants(session)
            val page = loadEntries(session, participants, limit, source, cursor)
            WorldRemoteSnapshot(
                summary = participants.summary,
                timeline = page.entries,
                remoteDraft = loadRemoteDraft(session),
                coverImageUrl = loadWorldSettings(session).coverImageUrl,
                surface = page.surface,
                source = source?.canonicalWorldFeedSource(),
                hasMore = page.hasMore,
                nextCursor = page.nextCursor,
            )
        }

    suspend fun updateCoverImage(
        localFilePath: String,
        mimeType: String,
        fileName: String?,
    ): String =
        withActiveSession("请先登录后再更新${worldSurfaceName()}背景图。") { session ->
            val spaceId = if (personalMode) null else runCatching { apiClient.getCurrentSpace(session).id }.getOrNull()
            val kind = when {
                // The media kind is decided from a case-insensitive mime prefix before the file is
                // read, so an unsupported type fails without any I/O.
                mimeType.lowercase().startsWith("video/") -> WorldMediaKind.VIDEO
                mimeType.lowercase().startsWith("audio/") -> WorldMediaKind.AUDIO
                mimeType.lowercase().startsWith("image/") -> WorldMediaKind.IMAGE
                else -> throw IllegalArgumentException("当前只支持图片、视频或音频背景图。")
            }
            // The whole file is held in memory, and its length is the declared sizeBytes.
            val bytes = java.io.File(localFilePath).readBytes()
            val uploadIntent = createWorldUploadIntent(
                session = session,
                mediaKind = kind,
                mimeType = mimeType,
                fileName = fileName,
                sizeBytes = bytes.size.toLong(),
                spaceId = spaceId,
            )
            // Order matters: upload the bytes, complete the intent, and only then point the
            // settings at the new media key.
            uploadMediaBytesCall(uploadIntent.uploadUrl, bytes, uploadIntent.requiredHeaders, mimeType)
            completeWorldUploadIntent(session, uploadIntent.mediaKey)
            val body = simpleJsonObject("wallpaperMediaKey" to simpleJsonString(uploadIntent.mediaKey))
            parseWorldSettingsEnvelope(apiClient.patchAuthorizedJson(session, "/world/settings", body)).coverImageUrl
        }

    suspend fun syncDraft(draft: WorldComposerDraft): WorldComposerDraft =
        withActiveSession("请先登录后再编辑${worldSurfaceName()}草稿。") { session ->
            if (draft.isEmpty) {
                clearRemoteDraft(session)
            } else {
                val body = buildWorldDraftRequestBody(session, draft)
                parseWorldDraftEnvelope(apiClient.putAuthorizedJson(session, "/world/drafts/current", body))
            }
        }

    suspend fun clearRemoteDraft() {
        withActiveSession("请先登录后再清空${worldSurfaceName()}草稿。") { session ->
            clearRemoteDraft(session)
        }
    }

    suspend fun publishDraft(draft: WorldComposerDraft): WorldEntry =
        withActiveSession("请先登录后再发布${worldSurfaceName()}动态。") { session ->
            val participants = loadParticipants(session)
            // Building the body uploads any attachment that is still local before publishing.
            val body = buildWorldDraftRequestBody(session, draft)
            val responseBody = apiClient.postAuthorizedJson(session, "/world/drafts/current/publish", body)
            parseWorldFeedItem(responseBody, participants)
                ?: throw IllegalArgumentException("发布结果缺少可展示的小世界动态。")
        }

    suspend fun markEntryRead(entryId: String) {
        withActiveSession("请先登录后再同步${worldSurfaceName()}状态。") { session ->
            apiClient.postAuthorizedJson(session, "/world/feed/${encodePathSegment(entryId)}/read", "{}")
        }
    }

    suspend fun likeEntry(entryId: String): WorldEntry =
        withActiveSession("请先登录后再点赞这条动态。") { session ->
            val participants = loadParticipants(session)
            val body = apiClient.postAuthorizedJson(session, "/world/feed/${encodePathSegment(entryId)}/like", "{}")
            // The like response is parsed before the fallbacks run and is used only if both
            // reloads yield nothing. A response entry that is hidden in this world is dropped.
            val likedEntry = parseWorldFeedItem(body, participants)
                ?.takeIf(::isVisibleInCurrentWorld)
            // A freshly loaded entry is preferred; the like response is only the last fallback.
            loadWorldFeedEntryOrNull(session, participants, entryId)
                ?: loadWorldFeedEntryFromListOrNull(session, participants, entryId)
                ?: likedEntry
                ?: throw IllegalStateException("点赞结果缺少可展示的动态内容。")
        }

    suspend fun deleteEntry(entry: WorldEntry) {
        // This is checked before any session work, so an entry that cannot be deleted never
        // reaches the network.
        require(entry.canDeleteFromWorld()) { "这条动态当前不可删除。" }
        withActiveSession("请先登录后再同步${worldSurfaceName()}状态。") { session ->
            apiClient.deleteAuthorizedJson(
                currentSession = session,
                path = deleteWorldFeedPath(
                    entryId = entry.id,
                    groupKey = entry.groupKey,
                    itemType = entry.itemType,
                ),
            )
        }
    }

    // Events are claimed, then the snapshot is reloaded, and only then are they acked. If loading
    // the snapshot throws, the claimed events stay unacked. If the user has left the expected
    // space by then, they are reported as deferred instead of acked.
    suspend fun consumeRealtimeSnapshot(
        limit: Int = 50,
        source: WorldSourceFilter? = null,
    ): WorldRealtimeConsumeResult {
        val expectedSpaceId = expectedRelationshipSpaceId()
        // Each session block reads the session again, so a refresh in between is picked up.
        val claimedSpaceId = withActiveSession("请先登录后再同步${worldSurfaceName()}最新动态。") { session ->
            currentRelationshipSpaceId(session)
        }
        // A relationship space is expected but the current space cannot be read, so the method
        // returns an empty result without claiming anything.
        if (expectedSpaceId != null && claimedSpaceId == null) {
            return WorldRealtimeConsumeResult()
        }
        val claim = withActiveSession("请先登录后再同步${worldSurfaceName()}最新动态。") { session ->
            val currentSpaceId = runCatching { apiClient.getCurrentSpace(session).id.trim() }.getOrNull().orEmpty()
            // The current space goes first. The space read in the earlier call is added only when
            // it differs, which covers a space change between the two calls. When both lookups
            // fail, the list is empty.
            val claimSpaceIds = listOfNotNull(
                currentSpaceId.takeIf { it.isNotEmpty() },
                claimedSpaceId
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && it != currentSpaceId },
            ).distinct()
            claimWorldRealtimeEventsWithSpaceFallback(
                apiClient = apiClient,
                currentSession = session,
                consumerId = worldRealtimeConsumerId(
                    endpointId = apiClient.endpointId,
                    identityKey = session.accountId,
                ),
                spaceIds = claimSpaceIds,
                topics = WORLD_REALTIME_TOPICS,
                limit = DEFAULT_WORLD_REALTIME_LIMIT,
                leaseTtlSec = DEFAULT_WORLD_REALTIME_LEASE_TTL_SEC,
            )
        }
        // Nothing was claimed, so no snapshot is loaded and nothing is acked.
        if (claim.events.isEmpty()) {
            return WorldRealtimeConsumeResult(
                claimedEventCount = 0,
                ackedEventCount = 0,
                alreadyAckedEventCount = 0,
                deferredEventCount = 0,
            )
        }
        // The snapshot is loaded before the ack on purpose, so events are acked only after a sync
        // has succeeded.
        val syncedSnapshot = loadSnapshot(
            limit = limit,
            source = source,
        )
        if (expectedSpaceId != null) {
            val stillInSpace = withActiveSession("请先登录后再完成${worldSurfaceName()}同步。") { session ->
                currentRelationshipSpaceId(session) == expectedSpaceId
            }
            // The user is no longer in the expected space, so nothing is acked. All claimed events
            // are counted as deferred, and the fresh snapshot is still returned.
            if (!stillInSpace) {
                return WorldRealtimeConsumeResult(
                    syncedSnapshot = syncedSnapshot,
                    claimedEventCount = claim.events.size,
                    ackedEventCount = 0,
                    alreadyAckedEventCount = 0,
                    deferredEventCount = claim.events.size,
                )
            }
        }
        val eventIds = claim.events.map { it.eventId }
        val ack = withActiveSession("请先登录后再完成${worldSurfaceName()}同步。") { session ->
            val ackSpaceId = expectedSpaceId
            if (ackSpaceId != null) {
                apiClient.ackWorldRealtimeEvents(
                    currentSession = session,
                    consumerId = claim.consumerId,
                    eventIds = eventIds,
                    spaceId = ackSpaceId,
                )
            } else {
                apiClient.ackWorldRealtimeEvents(
                    currentSession = session,
                    consumerId = claim.consumerId,
                    eventIds = eventIds,
                )
            }
        }
        // ackedEventCount is the number of ids sent. alreadyAckedEventCount adds the server's
        // newly acked and already acked lists, so the two counts can differ.
        return WorldRealtimeConsumeResult(
            syncedSnapshot = syncedSnapshot,
            claimedEventCount = claim.events.size,
            ackedEventCount = eventIds.size,
            alreadyAckedEventCount = ack.ackedEventIds.size + ack.alreadyAckedEventIds.size,
            deferredEventCount = 0,
        )
    }

    private suspend fun loadParticipants(currentSession: NativeAuthSessionSnapshot): WorldParticipants {
        if (personalMode) {
            // In personal mode both labels are the user's own name, with WorldActor.ME.label used
            // when the name is blank.
            val displayName = currentSession.displayName?.trim().orEmpty().ifEmpty { WorldActor.ME.label }
            return WorldParticipants(
                meAccountId = currentSession.accountId,
                meLabel = displayName,
                taLabel = displayName,
                summary = worldRemoteSummary(displayName, personalMode = true),
            )
        }

        return runCatching {
            val currentSpace = apiClient.getCurrentSpace(currentSession)
            val members = apiClient.listSpaceMembers(currentSession, currentSpace.id)
            // Members are ranked by status, then activity, and accountId breaks ties, so the same
            // member list always picks the same partner.
            val partner = members
                .filter { member -> member.accountId != currentSession.accountId }
                .sortedWith(
                    compareBy<NativeAuthSpaceMember>(
                        { partnerStatusRank(it.status) },
                        { partnerActivityRank(it) },
                        { it.accountId },
                    ),
                )
                .firstOrNull()
            // The label is resolved from the full member list, apart from the partner chosen
            // above.
            val taLabel = resolveWorldPartnerName(currentSession.accountId, currentSpace, members)
            WorldParticipants(
                meAccountId = currentSession.accountId,
                meLabel = currentSession.displayName?.trim().orEmpty().ifEmpty { WorldActor.ME.label },
                taAccountId = partner?.accountId,
                taLabel = taLabel,
                summary = worldRemoteSummary(taLabel = taLabel),
            )
        }.getOrElse {
            // Any failure in the space or member lookup falls back to labels without a partner
            // account id.
            fallbackParticipants(currentSession)
        }
    }

    private suspend fun loadEntries(
        currentSession: NativeAuthSessionSnapshot,
        participants: WorldParticipants,
        limit: Int,
        source: WorldSourceFilter? = null,
        cursor: String? = null,
    ): WorldFeedPage =
        parseWorldFeedPage(
            responseBody = apiClient.getAuthorizedJson(
                currentSession = currentSession,
                path = buildWorldFeedPath(
                    limit = limit.coerceIn(1, 100),
                    source = source?.canonicalWorldFeedSource(),
                    cursor = cursor,
                ),
            ),
            participants = participants,
        )
            .let { page -> page.copy(entries = page.entries.filter(::isVisibleInCurrentWorld)) }

    private suspend fun loadWorldFeedEntryOrNull(
        currentSession: NativeAuthSessionSnapshot,
        participants: WorldParticipants,
        entryId: String,
    ): WorldEntry? =
        runCatching {
            parseWorldFeedItem(
                responseBody = apiClient.getAuthorizedJson(
                    currentSession = currentSession,
                    path = "/world/feed/${encodePathSegment(entryId)}",
                ),
                participants = participants,
            )?.takeIf(::isVisibleInCurrentWorld)
        }.getOrNull()

    private suspend fun loadWorldFeedEntryFromListOrNull(
        currentSession: NativeAuthSessionSnapshot,
        participants: WorldParticipants,
        entryId: String,
    ): WorldEntry? =
        runCatching {
            // Only the first 100 entries are scanned, with no source filter or cursor. An older
            // entry is not found here.
            loadEntries(currentSession, participants, limit = 100).entries
                .firstOrNull { it.id == entryId }
        }.getOrNull()

    private suspend fun loadRemoteDraft(currentSession: NativeAuthSessionSnapshot): WorldComposerDraft =
        parseWorldDraftEnvelope(
            responseBody = apiClient.getAuthorizedJson(currentSession, "/world/drafts/current"),
        )

    private suspend fun loadWorldSettings(currentSession: NativeAuthSessionSnapshot): WorldRemoteSettings =
        parseWorldSettingsEnvelope(apiClient.getAuthorizedJson(currentSession, "/world/settings"))

    private suspend fun clearRemoteDraft(currentSession: NativeAuthSessionSnapshot) {
        apiClient.deleteAuthorizedJson(currentSession, "/world/drafts/current")
    }

    private fun fallbackParticipants(currentSession: NativeAuthSessionSnapshot): WorldParticipants {
        val displayName = currentSession.displayName?.trim().orEmpty().ifEmpty { WorldActor.ME.label }
        // The partner label is "TA" except in personal mode, and taAccountId is never set.
        return WorldParticipants(
            meAccountId = currentSession.accountId,
            meLabel = displayName,
            taLabel = if (personalMode) displayName else "TA",
            summary = worldRemoteSummary(personalMode = personalMode),
        )
    }

    private suspend fun <T> withActiveSession(
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshCall = refreshSessionCall,
            missingSessionMessage = missingSessionMessage,
            operation = operation,
        )

    private suspend fun buildWorldDraftRequestBody(
        session: NativeAuthSessionSnapshot,
        draft: WorldComposerDraft,
    ): String {
        // Text is trimmed, and blank text is passed as a null value for "text".
        val normalizedText = draft.text.trim()
        val resolvedMedia = resolveDraftMedia(session, draft)
        return simpleJsonObject(
            "text" to normalizedText.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
            "media" to resolvedMedia.joinToString(prefix = "[", postfix = "]", transform = ::worldDraftMediaJson),
        )
    }

    private suspend fun resolveDraftMedia(
        session: NativeAuthSessionSnapshot,
        draft: WorldComposerDraft,
    ): List<WorldDraftMedia> {
        // The space is looked up once per draft, not once per attachment. It is null in personal
        // mode or when the lookup fails.
        val spaceId = if (personalMode) null else runCatching { apiClient.getCurrentSpace(session).id.trim().takeIf(String::isNotEmpty) }.getOrNull()
        return draft.media.mapIndexed { index, media ->
            val existingMediaKey = media.mediaKey?.trim()?.takeIf(String::isNotEmpty)
            // The mime type falls back to the one in the local payload, so an uploaded item whose
            // mimeType field is blank can still be reused.
            val existingMimeType = media.mimeType?.trim()?.takeIf(String::isNotEmpty)
                ?: media.localPayloadJson?.trim()?.takeIf(String::isNotEmpty)?.let(::worldDraftPayloadMimeType)
            val localPayloadJson = media.localPayloadJson?.trim()?.takeIf(String::isNotEmpty)
            // Media with both a key and a mime type is kept without uploading again. Media with a
            // local payload is uploaded. Anything else, such as a key with no mime type and no
            // payload, throws.
            when {
                existingMediaKey != null && existingMimeType != null -> media.copy(
                    label = media.label.ifBlank { defaultWorldDraftMediaLabel(media.kind, index) },
                    mimeType = existingMimeType,
                    localPayloadJson = localPayloadJson,
                    mediaKey = existingMediaKey,
                )
                localPayloadJson != null -> {
                    val payload = ChatOutgoingMediaDraft.fromPickerPayloadJson(localPayloadJson)
                    val mediaKind = parseWorldMediaKind(payload.kind)
                    val uploadIntent = createWorldUploadIntent(
                        session = session,
                        mediaKind = mediaKind,
                        mimeType = payload.mimeType,
                        fileName = payload.fileName,
                        sizeBytes = payload.bytes.size.toLong(),
                        spaceId = spaceId,
                    )
                    uploadMediaBytesCall(uploadIntent.uploadUrl, payload.bytes, uploadIntent.requiredHeaders, payload.mimeType)
                    completeWorldUploadIntent(session, uploadIntent.mediaKey)
                    // localPayloadJson is cleared, so the returned draft carries only the new
                    // media key. A blank label takes the file name, then the default label.
                    media.copy(
                        label = media.label.ifBlank {
                            payload.fileName?.trim()?.takeIf(String::isNotEmpty)
                                ?: defaultWorldDraftMediaLabel(mediaKind, index)
                        },
                        kind = mediaKind,
                        mimeType = payload.mimeType,
                        localPayloadJson = null,
                        mediaKey = uploadIntent.mediaKey,
                    )
                }
                else -> throw IllegalStateException("附件在当前设备上已不可用，请重新选择。")
            }
        }
    }

    private suspend fun createWorldUploadIntent(
        session: NativeAuthSessionSnapshot,
        mediaKind: WorldMediaKind,
        mimeType: String,
        fileName: String?,
        sizeBytes: Long,
        spaceId: String?,
    ): WorldUploadIntent {
        val body = simpleJsonObject(
            "purpose" to simpleJsonString(mediaKind.toUploadPurpose()),
            "mimeType" to simpleJsonString(mimeType.trim()),
            "spaceId" to spaceId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
            "fileName" to fileName?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
            "sizeBytes" to sizeBytes.takeIf { it >= 0 }?.toString(),
        )
        val responseBody = apiClient.postAuthorizedJson(
            currentSession = session,
            path = "/media/upload-intents",
            body = body,
        )
        return parseWorldUploadIntent(responseBody)
    }

    // Pending conflicts are retried with a growing delay; pending or deferrable failures are tolerated.
    private suspend fun completeWorldUploadIntent(
        session: NativeAuthSessionSnapshot,
        mediaKey: String,
    ) {
        // Only a pending conflict is retried, with a delay of attempt * 350 ms: 350, 700, then
        // 1050 ms. That is at most four calls and 2100 ms of waiting. A fourth pending conflict
        // then returns without throwing, like any deferrable failure.
        var attempt = 0
        while (true) {
            try {
                apiClient.postAuthorizedJson(
                    currentSession = session,
                    path = "/media/upload-intents/${encodePathSegment(mediaKey)}/complete",
                    body = "{}",
                )
                return
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                attempt += 1
                if (isWorldUploadCompletionPendingConflict(failure) && attempt < 4) {
                    delay(attempt * 350L)
                    continue
                }
                if (!canDeferWorldUploadCompletion(failure) && !isWorldUploadCompletionPendingConflict(failure)) {
                    throw failure
                }
                return
            }
        }
    }

    // Co-reading entries: personal mode shows only the user's own entries that are private to the
    // actor, and shared mode shows only relationship-shared ones. Other sources: personal mode
    // shows only the user's own entries, and shared mode shows all.
    private fun isVisibleInCurrentWorld(entry: WorldEntry): Boolean =
        when {
            entry.source == WorldSource.CO_READING ->
                if (personalMode) {
                    entry.author.actor == WorldActor.ME && entry.visibility == WorldVisibility.PRIVATE_TO_ACTOR
                } else {
                    entry.visibility == WorldVisibility.RELATIONSHIP_SHARED
                }
            personalMode -> entry.author.actor == WorldActor.ME
            else -> true
        }

    // Trimmed, with blank treated as null. In personal mode it is always null.
    private fun expectedRelationshipSpaceId(): String? =
        activeRelationshipSpaceId?.trim()?.takeIf { !personalMode && it.isNotEmpty() }

    private suspend fun currentRelationshipSpaceId(session: NativeAuthSessionSnapshot): String? =
        runCatching {
            apiClient.getCurrentSpace(session).id.trim().takeIf(String::isNotEmpty)
        }.getOrNull()

    private fun worldSurfaceName(): String = if (personalMode) "我的动态" else "二人世界"

    companion object {
        private const val DEFAULT_WORLD_REALTIME_LIMIT = 20
        private const val DEFAULT_WORLD_REALTIME_LEASE_TTL_SEC = 30
        internal val WORLD_REALTIME_TOPICS = listOf("world.updated")

        /**
         * Example: endpoint " ep1 " with no identity key gives "mobile-world:ep1:global".
         */
        internal fun worldRealtimeConsumerId(
            endpointId: String,
            identityKey: String? = null,
        ): String {
            val normalizedIdentityKey = identityKey
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: "global"
            val normalizedEndpointId = endpointId.trim().ifEmpty { "unknown-endpoint" }
            return "mobile-world:$normalizedEndpointId:$normalizedIdentityKey"
        }

        fun fromContext(
            context: Context,
            personalMode: Boolean = false,
            activeRelationshipSpaceId: String? = null,
        ): WorldFeedRepository {
            val appContext = context.applicationContext
            val runtimeProvider = RuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // Null when the asset is absent. Any other asset error propagates.
            val debugCaPem = loadBundledDebugCaPem(appContext)
            val sharedApiClient = NativeAuthApiClient(
                baseUrlProvider = runtimeProvider::apiBaseUrl,
                requiredHeadersProvider = runtimeProvider::requiredHeaders,
                endpointIdProvider = endpointStore::currentEndpointId,
                debugCaPem = debugCaPem,
            )
            return WorldFeedRepository(
                apiClient = sharedApiClient,
                personalMode = personalMode,
                activeRelationshipSpaceId = activeRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() },
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = sharedApiClient::refreshSession,
                uploadMediaBytesCall = { uploadUrl, bytes, requiredHeaders, mimeType ->
                    uploadWorldBytes(
                        uploadUrl = uploadUrl,
                        bytes = bytes,
                        requiredHeaders = requiredHeaders,
                        mimeType = mimeType,
                        authorityHost = runtimeProvider.apiBaseUrl()?.let(URI::create)?.host,
                        debugCaPem = debugCaPem,
                    )
                },
            )
        }

        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { stream -> stream.readBytes() }
            } catch (missing: FileNotFoundException) {
                null
            }

        private suspend fun uploadWorldBytes(
            uploadUrl: String,
            bytes: ByteArray,
            requiredHeaders: Map<String, String>,
            mimeType: String,
            authorityHost: String? = null,
            debugCaPem: ByteArray? = null,
        ) {
            withContext(Dispatchers.IO) {
                val connection = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    doOutput = true
                    applyConfiguredTransportQuirks(
                        baseUri = URI(uploadUrl),
                        authorityHost = authorityHost,
                        debugCaPem = debugCaPem,
                    )
                    setRequestProperty("accept", "application/json")
                    setRequestProperty("content-type", mimeType)
                    // These are set after content-type, so a required header with the same name
                    // replaces it.
                    requiredHeaders.forEach { (name, value) ->
                        setRequestProperty(name, value)
                    }
                }
                try {
                    connection.outputStream.use { output ->
                        output.write(bytes)
                    }
                    val statusCode = connection.responseCode
                    // Any non-2xx status throws. The message is the server's error body, or a
                    // default when there is no error stream.
                    if (statusCode !in 200..299) {
                        val message = connection.errorStream?.bufferedReader()?.use { reader -> reader.readText() }
                            ?: "世界媒体上传失败。"
                        throw IllegalStateException(message)
                    }
                } finally {
                    // The connection is disconnected on both success and failure.
                    connection.disconnect()
                }
            }
        }
    }
}
