/*
 * Loads, edits and publishes a two-person or personal world feed against an authorized JSON API,
 * and maps the server's feed, draft, settings, upload and realtime payloads into the app's world
 * models. WorldFeedRepository runs each public operation through withActiveSession, which passes
 * in the current session snapshot. personalMode switches participant lookup, visibility filtering
 * and user-facing names between a single-person feed and a shared space. Media leaves the device
 * in a fixed order: create an upload intent, PUT the bytes to its URL, complete the intent, and
 * only then reference the media key in a draft or settings patch. Feed items are sorted by kind
 * into manual posts, canonical co-reading cards or projection assets, get like state added, and
 * are then filtered by isVisibleInCurrentWorld.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.lifecapsule.LIFE_CAPSULE_LEGACY_ASSET_KIND
import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeAuthSpace
import com.pelvania.mobile.auth.NativeAuthSpaceMember
import com.pelvania.mobile.auth.TlsAuthorityOverride
import com.pelvania.mobile.auth.buildDebugCaSocketFactory
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.auth.configureTlsCompat
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.chat.ChatOutgoingMediaDraft
import com.pelvania.mobile.json.SimpleJsonArray
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * The session reader, saver and refresh call default to no session, a no-op and the identity. A
 * repository built only from an API client therefore has no session to hand to
 * withSessionRefreshRetry. The upload callable defaults to uploadWorldMediaBytesUnsupported, so
 * byte uploads need a real callable, as fromContext provides.
 */
class WorldFeedRepository(
    internal val apiClient: NativeAuthApiClient,
    internal val personalMode: Boolean = false,
    private val activeRelationshipSpaceId: String? = null,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { it },
    internal val uploadMediaBytesCall: suspend (
        uploadUrl: String,
        bytes: ByteArray,
        requiredHeaders: Map<String, String>,
        mimeType: String,
    ) -> Unit = { uploadUrl, bytes, requiredHeaders, mimeType ->
        uploadWorldMediaBytesUnsupported(
            uploadUrl = uploadUrl,
            bytes = bytes,
            requiredHeaders = requiredHeaders,
            mimeType = mimeType,
        )
    },
) {
    // Pins one fixed session. Nothing is saved, and the refresh call returns the same snapshot, so
    // a refreshed token is never persisted. personalMode stays false and no relationship space is
    // expected.
    constructor(
        apiClient: NativeAuthApiClient,
        session: NativeAuthSessionSnapshot,
    ) : this(
        apiClient = apiClient,
        currentSessionReader = { session },
    )

    // Makes four requests in sequence: participants, one feed page, the current draft and the
    // world settings. Participants come first because the feed parser needs the current and
    // partner account ids and names to assign authors and like previews. Filters that have no
    // canonical feed value, such as CAPSULE, become null both in the query and in the returned
    // source.
    suspend fun loadSnapshot(
        limit: Int = 50,
        source: WorldSourceFilter? = null,
        cursor: String? = null,
    ): WorldRemoteSnapshot =
        withActiveSession("请先登录后再查看${worldSurfaceName()}。") { session ->
            val participants = loadParticipants(session)
            // The page's entries have already been passed through isVisibleInCurrentWorld inside
            // loadEntries, while hasMore and nextCursor still describe the unfiltered server page.
            val page = loadEntries(session, participants, limit, source, cursor)
            WorldRemoteSnapshot(
                summary = participants.summary,
                entries = page.entries,
                draft = loadRemoteDraft(session),
                coverImageUrl = loadWorldSettings(session).coverImageUrl,
                surface = page.surface,
                source = source?.canonicalWorldFeedSource(),
                hasMore = page.hasMore,
                nextCursor = page.nextCursor,
            )
        }

    // Returns the new cover URL after a full upload round trip. The URL comes from the settings
    // response, not from the upload intent.
    suspend fun updateCoverImage(
        localFilePath: String,
        mimeType: String,
        fileName: String?,
    ): String =
        withActiveSession("请先登录后再更新${worldSurfaceName()}背景图。") { session ->
            val spaceId = if (personalMode) null else runCatching { apiClient.getCurrentSpace(session).id }.getOrNull()
            // The MIME type is lowercased before the prefix checks, so "Video/MP4" maps to VIDEO.
            // An unsupported type such as "application/pdf" throws before the file is read or any
            // request is made.
            val kind = when {
                mimeType.lowercase().startsWith("video/") -> WorldMediaKind.VIDEO
                mimeType.lowercase().startsWith("audio/") -> WorldMediaKind.AUDIO
                mimeType.lowercase().startsWith("image/") -> WorldMediaKind.IMAGE
                else -> throw IllegalArgumentException("当前只支持图片、视频或音频背景图。")
            }
            // Reads the whole file into memory. A missing or unreadable path throws from here,
            // before an upload intent is created.
            val bytes = java.io.File(localFilePath).readBytes()
            val uploadIntent = createWorldUploadIntent(
                session = session,
                mediaKind = kind,
                mimeType = mimeType,
                fileName = fileName,
                sizeBytes = bytes.size.toLong(),
                spaceId = spaceId,
            )
            // The bytes must reach the intent's URL before the completion call. The media key is
            // used in the settings patch only after completion has returned or been tolerated.
            uploadMediaBytesCall(uploadIntent.uploadUrl, bytes, uploadIntent.requiredHeaders, mimeType)
            completeWorldUploadIntent(session, uploadIntent.mediaKey)
            // The patch carries only wallpaperMediaKey. The returned URL is resolved by
            // parseWorldSettingsEnvelope, which prefers the largest thumbnail variant and falls
            // back to the cover's signedUrl. It becomes an empty string when the response has no
            // coverImage.
            val body = simpleJsonObject("wallpaperMediaKey" to simpleJsonString(uploadIntent.mediaKey))
            parseWorldSettingsEnvelope(apiClient.patchAuthorizedJson(session, "/world/settings", body)).coverImageUrl.orEmpty()
        }

    // A draft that cannot publish is not saved. The server draft is deleted and an empty draft is
    // returned. Otherwise buildWorldDraftRequestBody uploads any local attachments and the result
    // is PUT. The server's parsed draft is returned, or the caller's own draft when the response
    // has no draft object.
    suspend fun syncDraft(draft: WorldComposerDraft): WorldComposerDraft =
        withActiveSession("请先登录后再编辑${worldSurfaceName()}草稿。") { session ->
            if (!draft.canPublish()) {
                clearRemoteDraft(session)
                WorldComposerDraft()
            } else {
                val body = buildWorldDraftRequestBody(session, draft)
                parseWorldDraftEnvelope(apiClient.putAuthorizedJson(session, "/world/drafts/current", body)) ?: draft
            }
        }

    // Public form of clearRemoteDraft that first obtains a session. The session-taking overload
    // below does the actual DELETE.
    suspend fun clearRemoteDraft() {
        withActiveSession("请先登录后再清空${worldSurfaceName()}草稿。") { session ->
            clearRemoteDraft(session)
        }
    }

    // Uses the same body builder as syncDraft, so attachments not yet uploaded are uploaded at
    // publish time. Unlike likeEntry, the published entry is not passed through
    // isVisibleInCurrentWorld, and a response that does not map to an entry throws.
    suspend fun publishDraft(draft: WorldComposerDraft): WorldEntry =
        withActiveSession("请先登录后再发布${worldSurfaceName()}动态。") { session ->
            val participants = loadParticipants(session)
            val body = buildWorldDraftRequestBody(session, draft)
            val responseBody = apiClient.postAuthorizedJson(session, "/world/drafts/current/publish", body)
            parseWorldFeedItem(responseBody, participants)
                ?: throw IllegalArgumentException("发布结果缺少可展示的小世界动态。")
        }

    // The entry id is trimmed and percent-encoded into the path. The body is an empty JSON object
    // and the response is ignored.
    suspend fun markEntryRead(entryId: String) {
        withActiveSession("请先登录后再同步${worldSurfaceName()}状态。") { session ->
            apiClient.postAuthorizedJson(session, "/world/feed/${encodePathSegment(entryId)}/read", "{}")
        }
    }

    // Returns a visible entry after liking it. The list fallback reloads only the newest 100
    // entries, so an older entry is found only through the single-item GET or through the like
    // response itself.
    suspend fun likeEntry(entryId: String): WorldEntry =
        withActiveSession("请先登录后再点赞这条动态。") { session ->
            val participants = loadParticipants(session)
            // The like POST goes out before either reload, so both reloads happen after the server
            // has taken the like. Its response is parsed here but only kept if it passes the
            // current visibility rules.
            val body = apiClient.postAuthorizedJson(session, "/world/feed/${encodePathSegment(entryId)}/like", "{}")
            val likedEntry = parseWorldFeedItem(body, participants)
                ?.takeIf(::isVisibleInCurrentWorld)
            // A freshly loaded entry is preferred; the like response is only the last fallback.
            loadWorldFeedEntryOrNull(session, participants, entryId)
                ?: loadWorldFeedEntryFromListOrNull(session, participants, entryId)
                ?: likedEntry
                ?: throw IllegalStateException("点赞结果缺少可展示的动态内容。")
        }

    // The precondition is checked before any session lookup, so an entry that cannot be deleted
    // throws IllegalArgumentException without a network call.
    suspend fun deleteEntry(entry: WorldEntry) {
        require(entry.canDeleteFromWorld()) { "这条动态当前不可删除。" }
        withActiveSession("请先登录后再同步${worldSurfaceName()}状态。") { session ->
            deleteWorldEntry(session, entry)
        }
    }

    // Claims pending realtime events, reloads the feed, then acknowledges the events. Each step
    // runs in its own withActiveSession call, so a refreshed session can be used between steps.
    // Worked example: three events are claimed, and the ack reports two newly acked and one
    // already acked. The result is claimed 3, acked 3, handled 3, failed 0. acked counts the ids
    // sent, not the ids the server confirmed.
    suspend fun consumeRealtimeSnapshot(
        limit: Int = 50,
        source: WorldSourceFilter? = null,
    ): WorldRealtimeConsumeResult {
        // Null in personal mode or when no relationship space was given. The space checks below
        // then only run for shared feeds bound to a space.
        val expectedSpaceId = expectedRelationshipSpaceId()
        val claimedSpaceId = withActiveSession("请先登录后再同步${worldSurfaceName()}最新动态。") { session ->
            currentRelationshipSpaceId(session)
        }
        // If a space is expected but the current space cannot be read, nothing is claimed and a
        // default result is returned. A readable but different space id still goes on to the claim
        // with both ids.
        if (expectedSpaceId != null && claimedSpaceId == null) {
            return WorldRealtimeConsumeResult()
        }
        val claim = withActiveSession("请先登录后再同步${worldSurfaceName()}最新动态。") { session ->
            claimRealtimeSnapshot(session, expectedSpaceId, claimedSpaceId)
        }
        // With no claimed events there is no feed reload and no snapshot, only zero counts.
        if (claim.events.isEmpty()) {
            return WorldRealtimeConsumeResult(
                claimed = 0,
                acked = 0,
                handled = 0,
                failed = 0,
            )
        }
        // The snapshot is loaded before the ack, so acknowledged events are only those whose
        // effects were fetched.
        val syncedSnapshot = loadSnapshot(
            limit = limit,
            source = source,
        )
        // The space is checked again after the reload. If the user left the expected space
        // meanwhile, every claimed event is counted as failed and none are acknowledged, but the
        // snapshot is still returned.
        if (expectedSpaceId != null) {
            val stillInSpace = withActiveSession("请先登录后再完成${worldSurfaceName()}同步。") { session ->
                currentRelationshipSpaceId(session) == expectedSpaceId
            }
            if (!stillInSpace) {
                return WorldRealtimeConsumeResult(
                    snapshot = syncedSnapshot,
                    claimed = claim.events.size,
                    acked = 0,
                    handled = 0,
                    failed = claim.events.size,
                )
            }
        }
        val eventIds = claim.events.map { it.eventId }
        val ack = withActiveSession("请先登录后再完成${worldSurfaceName()}同步。") { session ->
            ackRealtimeSnapshot(session, claim, eventIds, expectedSpaceId)
        }
        return WorldRealtimeConsumeResult(
            snapshot = syncedSnapshot,
            claimed = claim.events.size,
            acked = eventIds.size,
            handled = ack.ackedEventIds.size + ack.alreadyAckedEventIds.size,
            failed = 0,
        )
    }

    // Resolves who "me" and the partner are for author, like and reader labels. Personal mode
    // makes no requests and uses the user's own name as the partner name, with no partner account
    // id. A blank display name falls back to the ME actor label.
    internal suspend fun loadParticipants(currentSession: NativeAuthSessionSnapshot): WorldParticipants {
        if (personalMode) {
            val displayName = currentSession.displayName?.trim().orEmpty().ifEmpty { WorldActor.ME.label }
            return WorldParticipants(
                currentAccountId = currentSession.accountId,
                currentDisplayName = displayName,
                partnerName = displayName,
                summary = worldRemoteSummary(displayName, personalMode = true),
            )
        }

        return runCatching {
            val currentSpace = apiClient.getCurrentSpace(currentSession)
            val members = apiClient.listSpaceMembers(currentSession, currentSpace.id)
            // The partner account id comes from this sort: other members ordered by the two
            // predicate selectors, then account id. The partner label comes from
            // resolveWorldPartnerName, which uses its own ordering by display name. With more than
            // one other member, the two can refer to different members.
            val partner = members
                .filter { member -> member.accountId != currentSession.accountId }
                .sortedWith(
                    compareBy<NativeAuthSpaceMember>(
                        InactiveMemberPredicate,
                        NonPartnerPredicate,
                        { it.accountId },
                    ),
                )
                .firstOrNull()
            val taLabel = resolveWorldPartnerName(currentSession.accountId, currentSpace, members)
            WorldParticipants(
                currentAccountId = currentSession.accountId,
                currentDisplayName = currentSession.displayName?.trim().orEmpty().ifEmpty { WorldActor.ME.label },
                partnerAccountId = partner?.accountId,
                partnerName = taLabel,
                summary = worldRemoteSummary(partnerName = taLabel),
            )
        }.getOrElse {
            // Any exception from the space or member calls ends up here. The result is the generic
            // partner label with no partner account id, so partner likes and authors can only be
            // matched by name or actor string.
            fallbackParticipants(currentSession)
        }
    }

    // The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100. Filtering happens after
    // parsing, so a page can hold fewer entries than the limit while hasMore is still true.
    private suspend fun loadEntries(
        currentSession: NativeAuthSessionSnapshot,
        participants: WorldParticipants,
        limit: Int,
        source: WorldSourceFilter? = null,
        cursor: String? = null,
    ): WorldFeedPage =
        parseWorldFeedPage(
            rawJson = apiClient.getAuthorizedJson(
                session = currentSession,
                path = buildWorldFeedPath(
                    limit = limit.coerceIn(1, 100),
                    source = source?.canonicalWorldFeedSource(),
                    cursor = cursor,
                ),
            ),
            participants = participants,
        )
            .let { page -> page.copy(entries = page.entries.filter(::isVisibleInCurrentWorld)) }

    // Any failure, whether network, HTTP error or a parse error, yields null so likeEntry moves on
    // to its next source. A successfully parsed entry that fails the visibility check also yields
    // null.
    private suspend fun loadWorldFeedEntryOrNull(
        currentSession: NativeAuthSessionSnapshot,
        participants: WorldParticipants,
        entryId: String,
    ): WorldEntry? =
        runCatching {
            parseWorldFeedItem(
                rawJson = apiClient.getAuthorizedJson(
                    session = currentSession,
                    path = "/world/feed/${encodePathSegment(entryId)}",
                ),
                participants = participants,
            )?.takeIf(::isVisibleInCurrentWorld)
        }.getOrNull()

    // Reloads the first page with no source filter and the maximum limit of 100, then looks for
    // the id. Failures become null.
    private suspend fun loadWorldFeedEntryFromListOrNull(
        currentSession: NativeAuthSessionSnapshot,
        participants: WorldParticipants,
        entryId: String,
    ): WorldEntry? =
        runCatching {
            loadEntries(currentSession, participants, limit = 100).entries
                .firstOrNull { it.id == entryId }
        }.getOrNull()

    // Null when the response has no draft object, which loadSnapshot passes through as "no draft".
    private suspend fun loadRemoteDraft(currentSession: NativeAuthSessionSnapshot): WorldComposerDraft? =
        parseWorldDraftEnvelope(
            rawJson = apiClient.getAuthorizedJson(currentSession, "/world/drafts/current"),
        )

    private suspend fun loadWorldSettings(currentSession: NativeAuthSessionSnapshot): WorldRemoteSettings =
        parseWorldSettingsEnvelope(apiClient.getAuthorizedJson(currentSession, "/world/settings"))

    // Issues the DELETE with the given session. syncDraft calls it directly because it already
    // holds a session.
    internal suspend fun clearRemoteDraft(currentSession: NativeAuthSessionSnapshot) {
        apiClient.deleteAuthorizedJson(currentSession, "/world/drafts/current")
    }

    // Used when the space or member lookup fails. Shared mode gets the literal partner label "TA",
    // the same value as WORLD_PARTNER_NAME, and a summary built with the default partner name.
    private fun fallbackParticipants(currentSession: NativeAuthSessionSnapshot): WorldParticipants {
        val displayName = currentSession.displayName?.trim().orEmpty().ifEmpty { WorldActor.ME.label }
        return WorldParticipants(
            currentAccountId = currentSession.accountId,
            currentDisplayName = displayName,
            partnerName = if (personalMode) displayName else "TA",
            summary = worldRemoteSummary(personalMode = personalMode),
        )
    }

    // All public operations go through here. The message is passed to withSessionRefreshRetry
    // together with the reader, saver and refresh call given at construction.
    private suspend fun <T> withActiveSession(
        missingSessionMessage: String,
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = missingSessionMessage,
            operation = operation,
        )

    // Building the body has network side effects, because resolveDraftMedia uploads local
    // attachments. It must therefore run with a valid session, and it can fail part-way. Text is
    // trimmed, and blank text is passed as a null value rather than an empty JSON string.
    internal suspend fun buildWorldDraftRequestBody(
        session: NativeAuthSessionSnapshot,
        draft: WorldComposerDraft,
    ): String {
        val normalizedText = draft.text.trim()
        val resolvedMedia = resolveDraftMedia(session, draft)
        return simpleJsonObject(
            "text" to normalizedText.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
            "media" to resolvedMedia.joinToString(prefix = "[", postfix = "]", transform = WorldDraftMediaJson),
        )
    }

    // The space id is looked up once per draft and reused for every upload. Attachments are
    // handled one after another. If the third one fails, the first two stay uploaded and completed
    // on the server, but no body is produced.
    private suspend fun resolveDraftMedia(
        session: NativeAuthSessionSnapshot,
        draft: WorldComposerDraft,
    ): List<WorldDraftMedia> {
        // As in updateCoverImage, personal mode or a failed lookup leaves spaceId null. A blank id
        // is also treated as null.
        val spaceId = if (personalMode) null else runCatching { apiClient.getCurrentSpace(session).id.trim().takeIf(String::isNotEmpty) }.getOrNull()
        return draft.media.mapIndexed { index, media ->
            val existingMediaKey = media.mediaKey?.trim()?.takeIf(String::isNotEmpty)
            // If the draft media has no MIME type, it is derived from the local picker payload. An
            // attachment that already has a media key can then be reused without uploading again.
            val existingMimeType = media.mimeType?.trim()?.takeIf(String::isNotEmpty)
                ?: media.localPayloadJson?.trim()?.takeIf(String::isNotEmpty)?.let(::worldDraftPayloadMimeType)
            val localPayloadJson = media.localPayloadJson?.trim()?.takeIf(String::isNotEmpty)
            when {
                // Already uploaded media is sent as is. Only a blank label is filled in, for
                // example "image 2" for the second image in the list.
                existingMediaKey != null && existingMimeType != null -> media.copy(
                    label = media.label.ifBlank { defaultWorldDraftMediaLabel(media.kind, index) },
                    mimeType = existingMimeType,
                    localPayloadJson = localPayloadJson,
                    mediaKey = existingMediaKey,
                )
                // Local-only media is read from the picker payload and goes through the full
                // intent, upload and complete sequence. The payload's own kind string, not the
                // draft's kind, picks the upload purpose.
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
                    // The copy sent to the server carries the new media key and drops the local
                    // payload. The label falls back to the trimmed file name and then to the
                    // default label.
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

    // Asks the server for an upload intent. The purpose comes from toUploadPurpose, so IMAGE
    // becomes "moment-photo". Blank spaceId and fileName values, and a negative size, are passed
    // as null. The response must carry mediaKey, uploadUrl and expiresAt, or
    // parseWorldUploadIntent throws IllegalArgumentException.
    internal suspend fun createWorldUploadIntent(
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
            session = session,
            path = "/media/upload-intents",
            body = body,
        )
        return parseWorldUploadIntent(responseBody)
    }

    // Pending conflicts are retried with a growing delay; pending or deferrable failures are tolerated.
    internal suspend fun completeWorldUploadIntent(
        session: NativeAuthSessionSnapshot,
        mediaKey: String,
    ) {
        // attempt counts failed completion calls. Pending conflicts wait 350, 700 and then 1050
        // ms, so there are at most four POSTs and about 2.1 s of waiting. A fourth pending
        // conflict skips the retry branch and is tolerated by the second check.
        var attempt = 0
        while (true) {
            try {
                apiClient.postAuthorizedJson(
                    session = session,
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
                // Deferrable failures (a 404 for a missing route or handler, or a 409 saying the
                // intent is not pending) return normally, as do exhausted pending conflicts. Any
                // other error, for example a 500, propagates to the caller.
                if (!canDeferWorldUploadCompletion(failure) && !isWorldUploadCompletionPendingConflict(failure)) {
                    throw failure
                }
                return
            }
        }
    }

    // Co-reading entries in personal mode must be authored by ME and private to that actor. In
    // shared mode they must be relationship-shared, so private self-reads are hidden there. Other
    // sources in personal mode must be authored by ME. Everything else in shared mode is shown.
    internal fun isVisibleInCurrentWorld(entry: WorldEntry): Boolean =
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

    // Always null in personal mode, even when a space id was passed, and null for a blank id.
    private fun expectedRelationshipSpaceId(): String? =
        activeRelationshipSpaceId?.trim()?.takeIf { !personalMode && it.isNotEmpty() }

    // A failed current-space request or a blank id gives null. consumeRealtimeSnapshot treats null
    // as "space unknown".
    internal suspend fun currentRelationshipSpaceId(session: NativeAuthSessionSnapshot): String? =
        runCatching {
            apiClient.getCurrentSpace(session).id.trim().takeIf(String::isNotEmpty)
        }.getOrNull()

    // The surface name is built into every missing-session message, so personal and shared feeds
    // prompt with different wording.
    private fun worldSurfaceName(): String = if (personalMode) "我的动态" else "二人世界"

    companion object {
        private const val DEFAULT_WORLD_REALTIME_LIMIT = 20
        private const val DEFAULT_WORLD_REALTIME_LEASE_TTL_SEC = 30
        internal val WORLD_REALTIME_TOPICS = listOf("world.updated")

        /**
         * Builds a stable consumer id for realtime claims. For endpoint " ep1 " with no identity
         * key, the result is "mobile-world:ep1:global". A blank endpoint becomes
         * "unknown-endpoint". Both parts are trimmed, and colons inside them are left as they are.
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

        /**
         * Builds the production wiring. The stores use the application context. One API client is
         * shared by the repository and the refresh call. The bundled debug CA is read once and
         * handed to both the API client and the byte uploader, so both connect with the same extra
         * trust material.
         */
        fun fromContext(
            context: Context,
            personalMode: Boolean = false,
            activeRelationshipSpaceId: String? = null,
        ): WorldFeedRepository {
            val appContext = context.applicationContext
            val runtimeProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val debugCaPem = loadBundledDebugCaPem(appContext)
            val sharedApiClient = NativeAuthApiClient(
                baseUrlProvider = ApiUrlProvider(runtimeProvider),
                authorityHostProvider = ApiAuthorityHostProvider(runtimeProvider),
                endpointIdProvider = EndpointIdProvider(endpointStore),
                debugCaPem = debugCaPem,
            )
            return WorldFeedRepository(
                apiClient = sharedApiClient,
                personalMode = personalMode,
                activeRelationshipSpaceId = activeRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() },
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = RefreshSessionReference(sharedApiClient)::invoke,
                uploadMediaBytesCall = UploadWorldBytesRequest(runtimeProvider, debugCaPem)::invoke,
            )
        }

        /**
         * Applies the same TLS setup as the API client: the configured authority host for the
         * certificate and Host header, and the bundled debug CA when there is one.
         */
        private fun HttpURLConnection.applyConfiguredTransportQuirks(
            baseUri: URI,
            authorityHost: String?,
            debugCaPem: ByteArray?,
        ) {
            // The TLS authority override is computed from the upload URL itself, so a different
            // upload host than the API base gets its own override.
            val url = baseUri.toURL()
            configureTlsCompat(this, url, buildTlsAuthorityOverride(url, authorityHost), buildDebugCaSocketFactory(debugCaPem))
        }

        /**
         * A missing asset yields null and no extra CA. Any other read failure propagates out of
         * fromContext.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { stream -> stream.readBytes() }
            } catch (missing: FileNotFoundException) {
                null
            }

        /**
         * Uploads on the IO dispatcher because HttpURLConnection blocks. The content-type is set
         * from mimeType before the intent's required headers, so a required header with the same
         * name replaces it. Only 2xx responses count as success.
         */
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
                    requiredHeaders.forEach { (name, value) ->
                        setRequestProperty(name, value)
                    }
                }
                try {
                    // The whole byte array is written in one call and the stream is closed before
                    // the status code is read.
                    connection.outputStream.use { output ->
                        output.write(bytes)
                    }
                    val statusCode = connection.responseCode
                    if (statusCode !in 200..299) {
                        // The error text comes from the error stream when there is one, otherwise
                        // a fixed message, and is thrown as IllegalStateException.
                        val message = connection.errorStream?.bufferedReader()?.use { reader -> reader.readText() }
                            ?: "世界媒体上传失败。"
                        throw IllegalStateException(message)
                    }
                } finally {
                    // The connection is disconnected on success and on failure alike.
                    connection.disconnect()
                }
            }
        }
    }
}

/**
 * Display name for entries authored by the AI actor, used by the asset mapper and by
 * resolveWorldAuthor.
 */
private const val WORLD_AI_NAME = "聆伴"

/**
 * Default partner label, used when no member or space name is available.
 */
private const val WORLD_PARTNER_NAME = "TA"

/**
 * Feed item kind that marks an envelope holding an asset object, or a co-reading card when the
 * asset is missing.
 */
private const val WORLD_FEED_ASSET_ENVELOPE_KIND = "memory_album_asset"

private const val WORLD_UPLOAD_COMPLETE_MAX_ATTEMPTS = 4

private const val WORLD_UPLOAD_COMPLETE_RETRY_DELAY_MS = 350L

/**
 * Produces the headers for a media PUT. Names and values are trimmed, and blank ones are dropped.
 * A Host header is kept only if shouldForwardWorldMediaUploadHostHeader accepts the first
 * non-blank one; if it does, every non-blank Host entry is kept. Content-Type is added from
 * mimeType unless some casing of it is present. Names differing only in case are kept as separate
 * entries.
 */
fun normalizedWorldMediaUploadHeaders(
    uploadUrl: String,
    requiredHeaders: Map<String, String>,
    mimeType: String,
    authorityOverride: TlsAuthorityOverride? = null,
): Map<String, String> {
  val normalized = LinkedHashMap<String, String>()
  val sanitizedHostHeader =
      requiredHeaders.entries
          .firstOrNull { header -> header.key.trim().equals("host", ignoreCase = true) && header.value.trim().isNotEmpty() }
          ?.value
          ?.trim()
          ?.takeIf { value -> value.isNotEmpty() }
          ?.takeIf { value -> shouldForwardWorldMediaUploadHostHeader(uploadUrl, value) }
  requiredHeaders.forEach { (rawName, rawValue) ->
    val name = rawName.trim()
    val value = rawValue.trim()
    // A rejected Host value removes all Host entries, because sanitizedHostHeader is null for the
    // whole loop.
    if (name.equals("host", ignoreCase = true) && sanitizedHostHeader == null) {
      return@forEach
    }
    if (name.isEmpty() || value.isEmpty()) {
      return@forEach
    }
    normalized[name] = value
  }
  // The key check ignores case, so "content-type" from the intent stops a second "Content-Type"
  // from being added.
  if (normalized.keys.none { key -> key.equals("content-type", ignoreCase = true) }) {
    normalized["Content-Type"] = mimeType
  }
  // Only when no Host survived is the resolver asked. Because the resolver also rejects a
  // mismatched explicit Host, a rejected Host leaves the request with no Host header at all.
  if (!normalized.keys.any { key -> key.equals("host", ignoreCase = true) }) {
    resolveWorldMediaUploadHostHeaderOverride(
            uploadUrl = uploadUrl,
            requiredHeaders = requiredHeaders,
            authorityOverride = authorityOverride,
        )
        ?.let { hostHeader -> normalized["Host"] = hostHeader }
  }
  return normalized
}

/**
 * With no non-blank Host in the required headers, the trimmed hostHeaderValue of the TLS override
 * is used. With no override, or a blank one, the result is null.
 */
fun resolveWorldMediaUploadHostHeaderOverride(
    uploadUrl: String,
    requiredHeaders: Map<String, String>,
    authorityOverride: TlsAuthorityOverride? = null,
): String? {
  val requestedHostHeader =
      requiredHeaders.entries
          .firstOrNull { header -> header.key.trim().equals("host", ignoreCase = true) && header.value.trim().isNotEmpty() }
          ?.value
          ?.trim()
          ?.takeIf { value -> value.isNotEmpty() }
  // An explicit Host header is only forwarded when it matches the upload endpoint; it never falls back to the override.
  if (requestedHostHeader != null) {
    return requestedHostHeader.takeIf { value -> shouldForwardWorldMediaUploadHostHeader(uploadUrl, value) }
  }
  return authorityOverride?.hostHeaderValue?.trim()?.takeIf { value -> value.isNotEmpty() }
}

/**
 * Compares authorities after trimming and lowercasing. Worked example: for an https URL with port
 * 8443, the expected authority is "host:8443". A header "HOST" with no port gets the endpoint port
 * appended, so it matches. The same host with port 9000 does not. An unparseable upload URL
 * returns false.
 */
fun shouldForwardWorldMediaUploadHostHeader(
    uploadUrl: String,
    hostHeader: String,
): Boolean {
  val endpoint = runCatching { URL(uploadUrl.trim()) }.getOrNull() ?: return false
  val normalizedUploadHost = endpoint.host.trim().lowercase()
  // URL.port is -1 when the URL has no port, so the protocol's default port is used. An https URL
  // without a port therefore gives 443.
  val endpointPort = if (endpoint.port >= 0) endpoint.port else endpoint.defaultPort
  val scheme = endpoint.protocol.lowercase()
  // For schemes other than http and https the default equals the endpoint port, so the expected
  // authority is always the bare host.
  val defaultPort =
      when (scheme) {
        "https" -> 443
        "http" -> 80
        else -> endpointPort
      }
  val expectedAuthority =
      if (endpointPort <= 0 || endpointPort == defaultPort) {
        normalizedUploadHost
      } else {
        "$normalizedUploadHost:$endpointPort"
      }
  val normalizedHostHeader = hostHeader.trim().lowercase()
  // Anything after a slash, question mark or hash in the header value is cut off before the host
  // and port are split.
  val firstDelimiter =
      normalizedHostHeader
          .substringBefore('/')
          .substringBefore('?')
          .substringBefore('#')
  val headerHost = firstDelimiter.substringBefore(':').trim()
  // A missing or non-numeric port gives null, and the header is then treated as carrying no port.
  val headerPort =
      firstDelimiter.substringAfter(':', missingDelimiterValue = "").trim().toIntOrNull()
  val headerAuthority =
      when {
        headerHost.isEmpty() -> null
        headerPort != null -> "$headerHost:$headerPort"
        endpointPort > 0 && endpointPort != defaultPort -> "$headerHost:$endpointPort"
        else -> headerHost
      }
  return headerAuthority == expectedAuthority
}

/**
 * Builds the OkHttp client for media uploads from the shared TLS helper with the upload endpoint,
 * override, debug CA and Host override. The client is then rebuilt to speak only HTTP/1.1.
 */
internal fun buildWorldMediaUploadHttpClient(
    uploadEndpoint: URL,
    authorityOverride: TlsAuthorityOverride?,
    debugCaPem: ByteArray?,
    hostHeaderOverride: String?,
): OkHttpClient =
    buildTlsCompatOkHttpClient(
            uploadEndpoint,
            authorityOverride,
            debugCaPem,
            true,
            hostHeaderOverride,
            30_000L,
            180_000L,
            180_000L,
            240_000L,
        )
        .newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

/**
 * The title is fixed in personal mode and includes the partner name otherwise. The partner name is
 * also stored as the second field, and the third field is always an empty string.
 */
fun worldRemoteSummary(
    partnerName: String = WORLD_PARTNER_NAME,
    personalMode: Boolean = false,
): WorldSummary =
    WorldSummary(
        if (personalMode) "我的动态" else "和 $partnerName 的共同动态",
        partnerName,
        "",
    )

/**
 * Derives the feed identity key. Personal account " a1 " gives "personal-feed-account:a1". A
 * shared feed with space "s9" gives "relationship-world:s9" for any account. A shared feed with no
 * space gives "relationship-world:a1:unknown-space".
 */
fun worldFeedIdentityKey(
    accountId: String,
    personalMode: Boolean,
    activeRelationshipSpaceId: String? = null,
): String {
  if (personalMode) {
    return "personal-feed-account:${accountId.trim()}"
  }
  return activeRelationshipSpaceId
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
      ?.let { spaceId -> "relationship-world:$spaceId" }
      ?: "relationship-world:${accountId.trim()}:unknown-space"
}

/**
 * Builds a 501 NativeAuthApiException with a fixed message and code for personal-mode actions that
 * need a server-issued space id.
 */
private fun personalWorldSpaceContractBlocked(): NativeAuthApiException =
    NativeAuthApiException(
        501,
        "Personal world space identifiers must be returned by the server before this action can continue.",
        "PERSONAL_WORLD_SPACE_CONTRACT_BLOCKED",
    )

/**
 * Other members are ordered with named members first (false sorts before true), then by display
 * name, then by account id. The first one's non-blank name wins. Otherwise the space's non-blank
 * name is used, then "TA". With no other members, the space name is used.
 */
fun resolveWorldPartnerName(
    currentAccountId: String,
    space: NativeAuthSpace,
    members: List<NativeAuthSpaceMember>,
): String {
  val partner =
      members
          .asSequence()
          .filter { it.accountId != currentAccountId }
          .sortedWith(
              compareBy<NativeAuthSpaceMember>(
                  { it.displayName.isNullOrBlank() },
                  { it.displayName },
                  { it.accountId },
              ),
          )
          .firstOrNull()
  partner?.displayName?.takeIf { it.isNotBlank() }?.let { return it }
  return space.name?.takeIf { it.isNotBlank() } ?: WORLD_PARTNER_NAME
}

/**
 * Public mapper with no participant context. Unknown asset types are dropped. The asset must be
 * relationship-shared or be an owner-private self-read co-reading. A "deleted_for_me" state hides
 * every non-co-reading asset and self-read co-readings. Other co-reading modes stay visible and
 * are later marked RECORD_REMOVED.
 */
fun mapWorldFeedProjectionAssetToWorldEntry(asset: WorldFeedProjectionAsset): WorldEntry? {
  val source = asset.assetType.toWorldSource() ?: return null
  val content = asset.parseContentJson()
  val ownerPrivateSelfRead =
      source == WorldSource.CO_READING &&
          resolveWorldCoReadingMode(content) == "self_read" &&
          selfReadOwnerPrivate(asset)
  if (asset.visibility != "relationship_shared" && !ownerPrivateSelfRead) {
    return null
  }
  if (asset.userState?.status == "deleted_for_me" &&
      (asset.assetType != "co_reading" || resolveWorldCoReadingMode(content) == "self_read")) {
    return null
  }
  return mapWorldFeedProjectionAssetToWorldEntry(asset, null)
}

/**
 * Turns one projection asset into a WorldEntry, with or without participants. For self-read
 * co-reading, the asset must be owner-private. With participants, every recorded owner and state
 * account must also be the current account, so a partner's private self-read is dropped.
 */
private fun mapWorldFeedProjectionAssetToWorldEntry(
    asset: WorldFeedProjectionAsset,
    participants: WorldParticipants?,
): WorldEntry? {
  val source = asset.assetType.toWorldSource() ?: return null
  val content = asset.parseContentJson()
  val coReadingUnavailableReason =
      if (source == WorldSource.CO_READING) resolveWorldCoReadingUnavailableReason(asset, content) else null
  val coReadingMode = if (source == WorldSource.CO_READING) resolveWorldCoReadingMode(content) else null
  if (source == WorldSource.CO_READING && coReadingMode == "self_read") {
    if (!selfReadOwnerPrivate(asset)) {
      return null
    }
    if (participants != null && !selfReadBelongsToCurrentActor(asset, participants)) {
      return null
    }
  }
  // A taken-down co-reading hides its real title behind a fixed generic title. Otherwise the
  // user's personal title overrides the asset title.
  val title =
      if (coReadingUnavailableReason == WorldCoReadingUnavailableReason.CONTENT_TAKEN_DOWN) {
        "共读作品"
      } else {
        asset.userState?.personalTitle ?: asset.title
      }
  val readerLabel = resolveWorldCoReadingReaderLabel(asset, content, participants)
  val recordId = resolveWorldCoReadingRecordId(content)
  // Navigation to the co-reading record needs a record id, no unavailable reason and a positive
  // navigation flag. The detail's action label and target are both null otherwise.
  val navigationAvailable =
      source == WorldSource.CO_READING &&
          recordId != null &&
          coReadingUnavailableReason == null &&
          resolveWorldCoReadingNavigationAvailable(content)
  val body = buildEntryBody(source, title, content, readerLabel, coReadingUnavailableReason)
  // Only self-read co-readings are authored by ME, named from participants, then the reader label,
  // then the ME label. Every other asset, of any source, is shown as authored by the AI actor.
  val author =
      if (source == WorldSource.CO_READING && coReadingMode == "self_read") {
        WorldAuthor(WorldActor.ME, participants?.currentDisplayName ?: readerLabel ?: WorldActor.ME.label)
      } else {
        WorldAuthor(WorldActor.AI, WORLD_AI_NAME)
      }
  val publishedAtEpochMs = parseAssetTimestamp(asset)
  // Any co-reading on an owner-private layer is marked private, whatever its mode. Every other
  // asset is relationship-shared.
  val visibility =
      if (source == WorldSource.CO_READING && selfReadOwnerPrivate(asset)) {
        WorldVisibility.PRIVATE_TO_ACTOR
      } else {
        WorldVisibility.RELATIONSHIP_SHARED
      }
  val media = buildEntryMedia(asset, source, content)
  val meta = buildEntryMeta(source, content, readerLabel)
  val detail =
      WorldDetail(
          source.label,
          title,
          buildDetailBody(asset, source, body),
          buildDetailHighlights(source, content, readerLabel),
          "已保存内容",
          if (source == WorldSource.CO_READING && navigationAvailable) "进入共读记录" else null,
          if (source == WorldSource.CO_READING && navigationAvailable) recordId else null,
      )
  // canRemoveFromWorld is false here. The canonical co-reading path sets it afterwards.
  // interactionsEnabled starts false only for unavailable co-readings and may be replaced by the
  // capabilities in applyWorldLikeState.
  return WorldEntry(
      id = asset.id,
      author = author,
      source = source,
      title = title,
      body = body,
      publishedAtEpochMs = publishedAtEpochMs,
      visibility = visibility,
      media = media,
      meta = meta,
      detail = detail,
      canRemoveFromWorld = false,
      interactionsEnabled = source != WorldSource.CO_READING || coReadingUnavailableReason == null,
  )
}

/**
 * Owner-private means one of the personal layer names, matched after trimming and lowercasing, or
 * exactly "single_member".
 */
private fun selfReadOwnerPrivate(asset: WorldFeedProjectionAsset): Boolean =
    isWorldPersonalLayer(asset.visibility) || asset.visibility == "single_member"

private fun isWorldPersonalLayer(layer: String?): Boolean {
  return when (layer?.trim()?.lowercase()) {
    "personal", "private_to_owner", "personal_overlay", "personal_private_overlay" -> true
    else -> false
  }
}

/**
 * Every non-blank id among owner and user-state account must equal the current account, and at
 * least one must exist. Owner "a", state "b" and current "a" gives false. With no ids the result
 * is false.
 */
private fun selfReadBelongsToCurrentActor(
    asset: WorldFeedProjectionAsset,
    participants: WorldParticipants,
): Boolean {
  val ownerAccountId = asset.ownerAccountId?.trim()?.takeIf { it.isNotEmpty() }
  val stateAccountId = asset.userState?.accountId?.trim()?.takeIf { it.isNotEmpty() }
  val candidates = listOfNotNull(ownerAccountId, stateAccountId)
  return candidates.isNotEmpty() && candidates.all { it == participants.currentAccountId }
}

/**
 * Maps asset type strings to sources, including two spellings of coupon message. Any unknown type
 * returns null, and the asset is dropped.
 */
private fun String.toWorldSource(): WorldSource? =
    when (this) {
      "comfort_voucher", "coupon_message", "coupon-message" -> WorldSource.COMFORT_VOUCHER
      "co_reading" -> WorldSource.CO_READING
      LIFE_CAPSULE_LEGACY_ASSET_KIND -> WorldSource.LIFE_CAPSULE
      "shared_wish", "relationship_wish" -> WorldSource.SHARED_WISH
      "life_screen" -> WorldSource.LIFE_SCREEN
      else -> null
    }

/**
 * A malformed content string becomes an empty object, so the body, meta and media builders fall
 * back to their defaults instead of failing.
 */
private fun WorldFeedProjectionAsset.parseContentJson(): SimpleJsonObject =
    runCatching { SimpleJsonObject.parse(contentJsonRaw) }.getOrElse { SimpleJsonObject.parse("{}") }

/**
 * Builds the card text. Co-reading text comes from the unavailable reason or from the reader label
 * and work title. Capsule text uses the caption or the larger of the clipIds and mediaRefs counts:
 * 3 clip ids and 5 media refs give 5. Life-screen text uses the theme or whether any media or
 * postcard exists.
 */
private fun buildEntryBody(
    source: WorldSource,
    title: String,
    content: SimpleJsonObject,
    coReadingReaderLabel: String? = null,
    coReadingUnavailableReason: WorldCoReadingUnavailableReason? = null,
): String {
  return when (source) {
    WorldSource.CO_READING ->
        when (coReadingUnavailableReason) {
          WorldCoReadingUnavailableReason.CONTENT_TAKEN_DOWN -> "内容已下架。"
          WorldCoReadingUnavailableReason.RECORD_REMOVED -> "已从回忆册移除。"
          WorldCoReadingUnavailableReason.UNAVAILABLE -> "这次共读暂不可打开。"
          else -> {
            val workTitle = content.string("title") ?: title
            when {
              !coReadingReaderLabel.isNullOrBlank() && workTitle.isNotBlank() ->
                  "$coReadingReaderLabel 的《$workTitle》共读已同步。"
              workTitle.isNotBlank() -> "《$workTitle》共读已同步。"
              !coReadingReaderLabel.isNullOrBlank() -> "$coReadingReaderLabel 的共读已同步。"
              else -> "这次共读已同步。"
            }
          }
        }
    WorldSource.LIFE_CAPSULE ->
        content.string("caption")
            ?: run {
              val clipCount =
                  maxOf(content.array("clipIds").lengthOrZero(), content.array("mediaRefs").lengthOrZero())
              if (clipCount > 0) {
                "今天的 $clipCount 段同拍内容已经整理进共同动态，可以继续回看。"
              } else {
                "今天的同拍内容已经整理进共同动态，可以继续回看。"
              }
            }
    WorldSource.LIFE_SCREEN ->
        content.string("theme")
            ?: if (content.array("mediaRefs").lengthOrZero() <= 0 && content.string("postcardId") == null) {
              "今天的瞬间已经沉淀进共同动态。"
            } else {
              "今天的瞬间已经整理成共享卡片，适合稍后一起回看。"
            }
    WorldSource.COMFORT_VOUCHER ->
        content.string("summaryText") ?: content.string("message") ?: "最近一张哄哄券已经同步到二人世界。"
    WorldSource.SHARED_WISH ->
        content.string("summaryText")
            ?: content.string("wishText")
            ?: content.string("title")
            ?: "共同愿望已经同步到二人世界。"
    else -> title
  }
}

/**
 * A personal note on the user state replaces the fixed per-source description. MANUAL_POST and
 * other sources fall back to the body.
 */
private fun buildDetailBody(
    asset: WorldFeedProjectionAsset,
    source: WorldSource,
    body: String,
): String {
  asset.userState?.personalNote?.let { return it }
  return when (source) {
    WorldSource.CO_READING -> "共读作品已经同步到共读记录，可以从这里进入作品页。"
    WorldSource.LIFE_CAPSULE -> "同拍会把已经确认可展示的共享片段整理成卡片，再投影到二人世界里。"
    WorldSource.LIFE_SCREEN -> "瞬间在这里保留轻量摘要，完整内容仍以下游产品页为准。"
    WorldSource.COMFORT_VOUCHER -> "这张哄哄券来自共同关系里的互动记录，可继续回到对应入口处理。"
    WorldSource.SHARED_WISH -> "共同愿望在这里保留当前摘要，后续编辑仍回到愿望入口。"
    else -> body
  }
}

/**
 * Gives at most two highlight lines. Example: a life-screen entry with 4 media refs, one of which
 * is a postcard, gives the 4-item line and the single-postcard line. Voucher and wish entries
 * always have a second line, because a fixed fallback replaces a missing id.
 */
private fun buildDetailHighlights(
    source: WorldSource,
    content: SimpleJsonObject,
    coReadingReaderLabel: String? = null,
): List<String> {
  val highlights =
      when (source) {
        WorldSource.CO_READING -> listOfNotNull(coReadingReaderLabel?.let { "回听来自 $it" })
        WorldSource.LIFE_CAPSULE ->
            listOfNotNull(
                content.array("clipIds").lengthOrZero().takeIf { it > 0 }?.let { "$it 段片段已被整理进同拍" },
                "卡片来源于已保存的正式资产，而不是本地拼装数据",
            )
        WorldSource.LIFE_SCREEN -> {
          val voicePostcards = countLifeScreenVoicePostcards(content)
          listOfNotNull(
              content.array("mediaRefs").lengthOrZero().takeIf { it > 0 }?.let { "当前收录了 $it 个瞬间内容" },
              voicePostcards
                  .takeIf { it > 0 }
                  ?.let { count -> if (count == 1) "包含一张声音明信片" else "包含 $count 张声音明信片" }
                  ?: "完整记录仍在已保存内容里保留",
          )
        }
        WorldSource.COMFORT_VOUCHER ->
            listOfNotNull(
                content.string("status")?.let { "当前状态：$it" },
                content.string("voucherId")?.let { "券码：$it" } ?: "已同步到二人世界",
            )
        WorldSource.SHARED_WISH ->
            listOfNotNull(
                content.string("status")?.let { "当前状态：$it" },
                content.string("wishId")?.let { "愿望：$it" } ?: "共同愿望已归档",
            )
        else -> emptyList()
      }
  return highlights.take(2)
}

/**
 * Builds label/value pairs per source. A life-screen item count uses the media refs length and
 * falls back to the voice postcard count. A zero count adds no pair.
 */
private fun buildEntryMeta(
    source: WorldSource,
    content: SimpleJsonObject,
    coReadingReaderLabel: String? = null,
): List<WorldMetaItem> {
  return when (source) {
    WorldSource.CO_READING -> listOfNotNull(coReadingReaderLabel?.let { WorldMetaItem("回听", it) })
    WorldSource.LIFE_CAPSULE ->
        listOfNotNull(
            content.string("capsuleDate")?.let { WorldMetaItem("日期", it) },
            content.array("clipIds").lengthOrZero().takeIf { it > 0 }?.let { WorldMetaItem("片段", "$it 段") },
        )
    WorldSource.LIFE_SCREEN -> {
      val itemCount =
          content.array("mediaRefs").lengthOrZero().takeIf { it > 0 } ?: countLifeScreenVoicePostcards(content)
      listOfNotNull(
          content.string("capsuleDate")?.let { WorldMetaItem("日期", it) },
          itemCount.takeIf { it > 0 }?.let { WorldMetaItem("内容", "$it 个") },
      )
    }
    WorldSource.COMFORT_VOUCHER ->
        listOfNotNull(
            content.string("status")?.let { WorldMetaItem("状态", it) },
            content.string("voucherId")?.let { WorldMetaItem("券", it) },
        )
    WorldSource.SHARED_WISH ->
        listOfNotNull(
            content.string("status")?.let { WorldMetaItem("状态", it) },
            content.string("wishId")?.let { WorldMetaItem("愿望", it) },
        )
    else -> emptyList()
  }
}

/**
 * Only capsule and life-screen assets carry media. At most the first nine array slots are read.
 * Non-object slots are skipped but keep their index, so labels and tones follow array position.
 * When nothing maps, a single cover placeholder is used if a cover or content ref exists.
 */
private fun buildEntryMedia(
    asset: WorldFeedProjectionAsset,
    source: WorldSource,
    content: SimpleJsonObject,
): List<WorldMedia> {
  val mediaRefs = content.array("mediaRefs")
  return when (source) {
    WorldSource.CO_READING -> emptyList()
    WorldSource.LIFE_CAPSULE, WorldSource.LIFE_SCREEN -> {
      val media =
          buildList {
            for (index in 0 until minOf(mediaRefs.lengthOrZero(), 9)) {
              val item = mediaRefs?.obj(index) ?: continue
              val kind = resolveWorldAssetMediaKind(source, item)
              val urls = resolveWorldMediaUrls(item, kind)
              add(
                  WorldMedia(
                      item.string("mediaKey") ?: "${asset.id}-media-$index",
                      kind,
                      when {
                        item.string("postcardId") != null -> "声音明信片"
                        item.string("clipId") != null -> "同拍片段 ${index + 1}"
                        else -> "共享画面 ${index + 1}"
                      },
                      mediaToneFor(kind, index),
                      item.string("mimeType"),
                      urls.signedUrl,
                      urls.previewSignedUrl,
                      urls.playbackSignedUrl,
                      parseWorldDurationMs(item.long("durationMs", 0L)),
                  ),
              )
            }
          }
      media.ifEmpty {
        buildFallbackMedia(asset, if (source == WorldSource.LIFE_CAPSULE) "同拍" else "瞬间")
      }
    }
    else -> emptyList()
  }
}

/**
 * The first non-blank value among recordId, coReadingRecordId and workId, trimmed.
 */
private fun resolveWorldCoReadingRecordId(content: SimpleJsonObject): String? =
    firstNonBlankWorldValue(
        content.string("recordId"),
        content.string("coReadingRecordId"),
        content.string("workId"),
    )

/**
 * An explicit navigation.canOpen decides even when it is false. Only without it can any one of the
 * three top-level flags allow navigation.
 */
private fun resolveWorldCoReadingNavigationAvailable(content: SimpleJsonObject): Boolean {
  val navigation = content.obj("navigation")
  if (navigation != null && navigation.has("canOpen")) {
    return navigation.boolean("canOpen")
  }
  return content.boolean("navigationAvailable") ||
      content.boolean("canOpen") ||
      content.boolean("canNavigate")
}

/**
 * The first non-blank field is chosen before any alias matching. sessionMode "x" with mode "solo"
 * therefore gives null, not self_read. Matching is done after lowercasing, so "Solo" maps to
 * self_read.
 */
private fun resolveWorldCoReadingMode(content: SimpleJsonObject): String? {
  val mode =
      firstNonBlankWorldValue(
              content.string("sessionMode"),
              content.string("mode"),
              content.string("category"),
              content.string("type"),
          )
          ?.trim()
          ?.lowercase()
          ?: return null
  return when (mode) {
    "self_read", "read_for_me", "solo", "read_for_self" -> "self_read"
    "together_read", "pair_read", "together", "read_together", "two_person" -> "together_read"
    "read_to_partner", "read_for_partner" -> "read_to_partner"
    "read_from_partner", "partner_read_for_me" -> "read_from_partner"
    else -> null
  }
}

/**
 * Collects status strings from the asset, the user state and several content fields, lowercased. A
 * takedown outranks removal, which outranks general unavailability. Asset status "removed" with
 * content status "taken_down" gives CONTENT_TAKEN_DOWN.
 */
private fun resolveWorldCoReadingUnavailableReason(
    asset: WorldFeedProjectionAsset,
    content: SimpleJsonObject,
): WorldCoReadingUnavailableReason? {
  val signals =
      listOfNotNull(
              asset.status,
              asset.userState?.status,
              content.string("status"),
              content.string("availability"),
              content.string("availabilityStatus"),
              content.string("governanceStatus"),
              content.string("unavailableReason"),
              content.string("contentAvailability"),
              content.obj("navigation")?.string("unavailableReason"),
          )
          .map { it.trim().lowercase() }
  return when {
    signals.any {
      it == "content_taken_down" ||
          it == "content_takedown" ||
          it == "taken_down" ||
          it == "takedown" ||
          it == "suppressed" ||
          it == "content_suppressed"
    } -> WorldCoReadingUnavailableReason.CONTENT_TAKEN_DOWN
    signals.any {
      it == "deleted_for_me" || it == "removed_from_album" || it == "removed" || it == "hidden_for_me"
    } -> WorldCoReadingUnavailableReason.RECORD_REMOVED
    signals.any {
      it == "unavailable" ||
          it == "access_revoked" ||
          it == "permission_revoked" ||
          it == "lifecycle_expired"
    } -> WorldCoReadingUnavailableReason.UNAVAILABLE
    else -> null
  }
}

/**
 * Returns the trimmed form of the first value that is not blank, so callers get no surrounding
 * whitespace.
 */
private fun firstNonBlankWorldValue(vararg values: String?): String? =
    values.firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }

/**
 * Accepts only http, https and file references, in any letter case.
 */
private fun isPlayableWorldMediaReference(value: String): Boolean =
    value.startsWith("http://", ignoreCase = true) ||
        value.startsWith("https://", ignoreCase = true) ||
        value.startsWith("file://", ignoreCase = true)

/**
 * An object audioRef counts as playable when its playback or signed URL is non-blank. A string
 * audioRef must use one of the accepted schemes. A missing audioRef gives false.
 */
private fun hasPlayableCoReadingAudioRef(content: SimpleJsonObject): Boolean {
  val audioRef = content.obj("audioRef")
  if (audioRef != null) {
    val urls = resolveWorldMediaUrls(audioRef, WorldMediaKind.AUDIO)
    return !urls.playbackSignedUrl.isNullOrBlank() || !urls.signedUrl.isNullOrBlank()
  }
  return content
      .string("audioRef")
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
      ?.let { isPlayableWorldMediaReference(it) }
      ?: false
}

/**
 * The placeholder has only an id, the IMAGE kind, a label and a fixed tone, with no URL. It only
 * shows that a cover or content ref exists.
 */
private fun buildFallbackMedia(asset: WorldFeedProjectionAsset, label: String): List<WorldMedia> {
  if (asset.coverRef.isNullOrBlank() && asset.contentRef.isNullOrBlank()) {
    return emptyList()
  }
  return listOf(
      WorldMedia(
          "${asset.id}-cover",
          WorldMediaKind.IMAGE,
          label,
          WorldMediaTone.SLATE,
      ),
  )
}

/**
 * Order matters. A postcard id forces AUDIO even with a video MIME type, and a photo id forces
 * IMAGE. Any positive duration without an audio or video MIME type gives VIDEO, for capsule and
 * life-screen alike.
 */
private fun resolveWorldAssetMediaKind(source: WorldSource, item: SimpleJsonObject): WorldMediaKind {
  val mimeType = item.string("mimeType")
  return when {
    item.string("postcardId") != null -> WorldMediaKind.AUDIO
    item.string("photoId") != null -> WorldMediaKind.IMAGE
    mimeType != null && mimeType.startsWith("audio/", ignoreCase = true) -> WorldMediaKind.AUDIO
    mimeType != null && mimeType.startsWith("video/", ignoreCase = true) -> WorldMediaKind.VIDEO
    source == WorldSource.LIFE_CAPSULE && item.long("durationMs", 0L) > 0L -> WorldMediaKind.VIDEO
    item.long("durationMs", 0L) > 0L -> WorldMediaKind.VIDEO
    else -> WorldMediaKind.IMAGE
  }
}

/**
 * Video and audio each get one fixed tone, while images cycle through four tones by position.
 */
private fun mediaToneFor(kind: WorldMediaKind, index: Int): WorldMediaTone =
    when (kind) {
      WorldMediaKind.IMAGE -> mediaToneFor(index)
      WorldMediaKind.VIDEO -> WorldMediaTone.SLATE
      WorldMediaKind.AUDIO -> WorldMediaTone.IRIS
    }

/**
 * The tone repeats every four positions, so index 5 gives the same tone as index 1.
 */
private fun mediaToneFor(index: Int): WorldMediaTone =
    when (index % 4) {
      0 -> WorldMediaTone.SKY
      1 -> WorldMediaTone.MOSS
      2 -> WorldMediaTone.AMBER
      else -> WorldMediaTone.ROSE
    }

/**
 * Uses the first parseable timestamp among occurredAt, readyAt and createdAt. If none parse, it
 * uses 0, which places the entry last in the newest-first sort.
 */
private fun parseAssetTimestamp(asset: WorldFeedProjectionAsset): Long =
    parseIsoEpochMs(asset.occurredAt)
        ?: parseIsoEpochMs(asset.readyAt)
        ?: parseIsoEpochMs(asset.createdAt)
        ?: 0L

/**
 * A missing items array gives an empty page with default paging values. Non-object items, and
 * items that map to null, are dropped. Entries are sorted newest first, and the stable sort keeps
 * the server order for equal timestamps. Blank surface and cursor become null.
 */
internal fun parseWorldFeedPage(rawJson: String, participants: WorldParticipants): WorldFeedPage {
  val json = SimpleJsonObject.parse(rawJson)
  val items = json.array("items") ?: return WorldFeedPage(emptyList())
  val entries = ArrayList<WorldEntry>()
  for (index in 0 until items.length()) {
    val item = items.obj(index) ?: continue
    parseWorldFeedItem(item, participants)?.let { entries.add(it) }
  }
  return WorldFeedPage(
      entries.sortedByDescending { it.publishedAtEpochMs },
      json.string("surface")?.trim()?.takeIf { it.isNotEmpty() },
      json.boolean("hasMore"),
      json.string("nextCursor")?.trim()?.takeIf { it.isNotEmpty() },
  )
}

/**
 * Returns only the entries of a parsed page, discarding surface and paging values.
 */
private fun parseWorldFeedEntries(rawJson: String, participants: WorldParticipants): List<WorldEntry> =
    parseWorldFeedPage(rawJson, participants).entries

private fun parseWorldFeedItem(rawJson: String, participants: WorldParticipants): WorldEntry? =
    parseWorldFeedItem(SimpleJsonObject.parse(rawJson), participants)

/**
 * Dispatches on kind. Asset envelopes go to the projection mapper, or to the co-reading path when
 * the asset is missing. "world_post" becomes a manual post. An item of any other kind whose source
 * is "co_reading" is parsed as a canonical co-reading card. Everything else returns null.
 */
private fun parseWorldFeedItem(json: SimpleJsonObject, participants: WorldParticipants): WorldEntry? {
  val kind = json.string("kind") ?: ""
  return when {
    kind == WORLD_FEED_ASSET_ENVELOPE_KIND -> {
      val asset = json.obj("asset")
      if (asset != null) {
        mapWorldFeedProjectionAssetToWorldEntry(parseWorldFeedProjectionAsset(asset), participants)
            ?.applyWorldLikeState(json, participants)
      } else {
        parseCanonicalWorldCoReadingItem(json, participants)
      }
    }
    kind == "world_post" -> parseWorldPostEntry(json, participants)
    json.string("source") == "co_reading" -> parseCanonicalWorldCoReadingItem(json, participants)
    else -> null
  }
}

/**
 * Wraps a canonical co-reading card in a projection asset so it reuses the asset mapper. The id
 * falls back to the work id, and the timestamp falls back to the card's publishedAt. A missing
 * card, id or timestamp returns null. The reader's account is used as owner only for read_for_self
 * cards, and only when there is no author account.
 */
private fun parseCanonicalWorldCoReadingItem(
    json: SimpleJsonObject,
    participants: WorldParticipants,
): WorldEntry? {
  val card = json.obj("coReadingCard") ?: return null
  val id = firstNonBlankWorldValue(json.string("id"), card.string("workId")) ?: return null
  val personalLayer = isWorldPersonalLayer(firstNonBlankWorldValue(json.string("layer"), json.string("visibility")))
  val author = json.obj("author")
  val reader = card.obj("direction")?.obj("reader")
  val ownerAccountId =
      firstNonBlankWorldValue(
          author?.string("accountId"),
          reader?.string("accountId")?.takeIf { card.string("category") == "read_for_self" },
      )
  val sortAt = firstNonBlankWorldValue(json.string("sortAt"), card.string("publishedAt")) ?: return null
  // The card JSON becomes the asset content, so mode, title, direction and navigation are read
  // from the card. The one sort timestamp fills all four date fields.
  val asset =
      WorldFeedProjectionAsset(
          id = id,
          spaceId = json.string("spaceId") ?: "canonical-world-feed",
          assetType = "co_reading",
          visibility = if (personalLayer) "personal_private_overlay" else "relationship_shared",
          ownerAccountId = ownerAccountId,
          status = json.string("status") ?: "active",
          title = card.string("title") ?: "共读作品",
          contentJsonRaw = card.toJsonString(),
          occurredAt = sortAt,
          readyAt = sortAt,
          createdAt = sortAt,
          updatedAt = sortAt,
      )
  val entry = mapWorldFeedProjectionAssetToWorldEntry(asset, participants) ?: return null
  // Removal is offered only for personal-layer read_for_self cards that carry the matching delete
  // capability.
  return entry
      .copy(
          canRemoveFromWorld =
              personalLayer &&
                  card.string("category") == "read_for_self" &&
                  canonicalWorldFeedCanDeleteSelfRead(json),
      )
      .applyWorldLikeState(json, participants)
}

/**
 * The capability must equal the expected value after trimming and lowercasing.
 */
private fun canonicalWorldFeedCanDeleteSelfRead(json: SimpleJsonObject): Boolean =
    json.obj("capabilities")?.string("delete")?.trim()?.lowercase() == "delete_self_read_work"

internal fun parseWorldPostEntry(rawJson: String, participants: WorldParticipants): WorldEntry? =
    parseWorldPostEntry(SimpleJsonObject.parse(rawJson), participants)

/**
 * Needs both an item id and a post object. Blank text is replaced by a default sentence based on
 * the media. The timestamp prefers the post's createdAt, then the item's createdAt, then sortAt,
 * and 0 when none parse. Manual posts can always be removed.
 */
private fun parseWorldPostEntry(json: SimpleJsonObject, participants: WorldParticipants): WorldEntry? {
  val id = json.string("id") ?: return null
  val post = json.obj("post") ?: return null
  val text = post.string("text") ?: ""
  val media = parseWorldPostMedia(post.array("media"))
  val author = resolveWorldAuthor(post.string("authorActor"), post.string("authorAccountId"), participants)
  val body = text.ifBlank { defaultManualWorldBody(media) }
  val sourceLabel = json.string("sourceLabel")?.trim()?.takeIf { it.isNotEmpty() } ?: "手动发布"
  val createdAt = post.string("createdAt") ?: json.string("createdAt") ?: json.string("sortAt")
  val publishedAtEpochMs = parseIsoEpochMs(createdAt) ?: 0L
  val postId = post.string("id")?.trim()?.takeIf { it.isNotEmpty() }
  val locationLabel = post.string("locationLabel")
  val detail =
      WorldDetail(
          WorldSource.MANUAL_POST.label,
          author.name,
          body,
          listOfNotNull(buildManualWorldHighlight(media)),
          sourceLabel,
      )
  return WorldEntry(
          id = id,
          canonicalPostId = postId,
          author = author,
          source = WorldSource.MANUAL_POST,
          title = "",
          body = body,
          publishedAtEpochMs = publishedAtEpochMs,
          locationLabel = locationLabel,
          media = media,
          detail = detail,
          canRemoveFromWorld = true,
      )
      .applyWorldLikeState(json, participants)
}

/**
 * Each object becomes media with a kind taken from mediaKind, then MIME type, then duration. Its
 * id falls back from media key to client id to the slot index.
 */
private fun parseWorldPostMedia(mediaArray: SimpleJsonArray?): List<WorldMedia> {
  if (mediaArray == null) {
    return emptyList()
  }
  val media = ArrayList<WorldMedia>()
  for (index in 0 until mediaArray.length()) {
    val item = mediaArray.obj(index) ?: continue
    val kind =
        parseWorldMediaKind(item.string("mediaKind"), item.string("mimeType"), item.long("durationMs", 0L))
    val urls = resolveWorldMediaUrls(item, kind)
    media +=
        WorldMedia(
            item.string("mediaKey") ?: item.string("clientId") ?: "world-media-$index",
            kind,
            item.string("label") ?: defaultWorldDraftMediaLabel(kind, index),
            mediaToneFor(kind, index),
            item.string("mimeType"),
            urls.signedUrl,
            urls.previewSignedUrl,
            urls.playbackSignedUrl,
            parseWorldDurationMs(item.long("durationMs", 0L)),
        )
  }
  return media
}

/**
 * The like count is never smaller than the number of previews. A server count of 1 with two
 * distinct previews gives 2, and a missing count uses the preview count. canLike overrides
 * interactionsEnabled only when the capabilities object has that key.
 */
private fun WorldEntry.applyWorldLikeState(
    json: SimpleJsonObject,
    participants: WorldParticipants,
): WorldEntry {
  val likedBy = parseWorldLikePreviews(json.array("likedBy"), participants)
  val likesCount = maxOf(json.long("likesCount", likedBy.size.toLong()).toInt(), likedBy.size)
  val canLike = json.obj("capabilities")?.takeIf { it.has("canLike") }?.boolean("canLike")
  return copy(
      likesCount = likesCount,
      likedBy = likedBy,
      interactionsEnabled = canLike ?: interactionsEnabled,
  )
}

/**
 * Each like is matched to ME or PARTNER by account id, then by display name ignoring case, then by
 * actor string. An unmatched name becomes a PARTNER preview with that name. Items matching nothing
 * are skipped.
 */
private fun parseWorldLikePreviews(
    likedByArray: SimpleJsonArray?,
    participants: WorldParticipants,
): List<WorldLikePreview> {
  if (likedByArray == null) {
    return emptyList()
  }
  val previews = ArrayList<WorldLikePreview>()
  for (index in 0 until likedByArray.length()) {
    val item = likedByArray.obj(index) ?: continue
    val accountId =
        item.string("accountId")
            ?: item.string("actorAccountId")
            ?: item.string("ownerAccountId")
            ?: item.string("memberAccountId")
            ?: item.string("likedByAccountId")
    val displayName = item.string("displayName") ?: item.string("name") ?: item.string("authorName")
    val actor = item.string("actor") ?: item.string("authorActor")
    val preview =
        when {
          accountId != null && accountId == participants.currentAccountId ->
              WorldLikePreview(WorldActor.ME, participants.currentDisplayName)
          accountId != null && accountId == participants.partnerAccountId ->
              WorldLikePreview(WorldActor.PARTNER, participants.partnerName)
          displayName != null &&
              displayName.trim().equals(participants.currentDisplayName.trim(), ignoreCase = true) ->
              WorldLikePreview(WorldActor.ME, participants.currentDisplayName)
          displayName != null &&
              displayName.trim().equals(participants.partnerName.trim(), ignoreCase = true) ->
              WorldLikePreview(WorldActor.PARTNER, participants.partnerName)
          actor != null && actor.trim().equals("me", ignoreCase = true) ->
              WorldLikePreview(WorldActor.ME, participants.currentDisplayName)
          actor != null &&
              (actor.trim().equals("partner", ignoreCase = true) ||
                  actor.trim().equals("counterparty", ignoreCase = true)) ->
              WorldLikePreview(WorldActor.PARTNER, participants.partnerName)
          displayName != null -> WorldLikePreview(WorldActor.PARTNER, displayName)
          else -> null
        } ?: continue
    // Only one preview per actor is kept.
    if (previews.none { it.actor == preview.actor }) {
      previews += preview
    }
  }
  return previews
}

/**
 * Reads the draft object, or returns null when there is none. At most nine media items are kept,
 * and items without a client id or media key are dropped. Labels use the array index, so a skipped
 * slot still counts.
 */
fun parseWorldDraftEnvelope(rawJson: String): WorldComposerDraft? {
  val draft = SimpleJsonObject.parse(rawJson).obj("draft") ?: return null
  val mediaArray = draft.array("media")
  val media = ArrayList<WorldDraftMedia>()
  if (mediaArray != null) {
    for (index in 0 until mediaArray.length()) {
      val item = mediaArray.obj(index) ?: continue
      val parsed = parseWorldDraftMedia(item, index)
      if (parsed != null && media.size < 9) {
        media += parsed
      }
    }
  }
  return WorldComposerDraft(draft.string("text") ?: "", media)
}

/**
 * The client id falls back to the media key. Having neither drops the item, because a draft media
 * needs an id.
 */
private fun parseWorldDraftMedia(json: SimpleJsonObject, index: Int): WorldDraftMedia? {
  val kind = parseWorldMediaKind(json.string("mediaKind"), json.string("mimeType"))
  val mediaKey = json.string("mediaKey")
  val clientId = json.string("clientId") ?: mediaKey ?: return null
  return WorldDraftMedia(
      id = clientId,
      label = json.string("label") ?: defaultWorldDraftMediaLabel(kind, index),
      kind = kind,
      mimeType = json.string("mimeType"),
      mediaKey = mediaKey,
      signedUrl = json.string("signedUrl"),
  )
}

/**
 * Missing fields are read as empty strings so the require checks reject them with
 * IllegalArgumentException. requiredHeaders are passed on for the PUT.
 */
internal fun parseWorldUploadIntent(rawJson: String): WorldUploadIntent {
  val json = SimpleJsonObject.parse(rawJson)
  val mediaKey = json.string("mediaKey") ?: ""
  val uploadUrl = json.string("uploadUrl") ?: ""
  val expiresAt = json.string("expiresAt") ?: ""
  require(mediaKey.isNotEmpty()) { "二人世界上传意图缺少 mediaKey。" }
  require(uploadUrl.isNotEmpty()) { "二人世界上传意图缺少 uploadUrl。" }
  require(expiresAt.isNotEmpty()) { "二人世界上传意图缺少 expiresAt。" }
  return WorldUploadIntent(mediaKey, uploadUrl, json.stringMap("requiredHeaders"), expiresAt)
}

/**
 * Topics are trimmed and blanks removed. The limit is clamped to 1..100 and the lease to at least
 * 1 s, so limit 0 and ttl -5 become 1 and 1.
 */
internal fun buildWorldRealtimeClaimBody(
    consumerId: String,
    topics: List<String>,
    limit: Int,
    leaseTtlSec: Int,
): String {
  val topicsJson =
      topics
          .map { it.trim() }
          .filter { it.isNotEmpty() }
          .joinToString(prefix = "[", postfix = "]") { simpleJsonString(it) }
  return simpleJsonObject(
      "consumerId" to simpleJsonString(consumerId.trim()),
      "topics" to topicsJson,
      "limit" to limit.coerceIn(1, 100).toString(),
      "leaseTtlSec" to leaseTtlSec.coerceAtLeast(1).toString(),
  )
}

/**
 * Event ids are trimmed and blanks removed. The consumer id and claim token are trimmed too.
 */
internal fun buildWorldRealtimeAckBody(
    consumerId: String,
    claimToken: String,
    eventIds: List<String>,
): String {
  val eventIdsJson =
      eventIds
          .map { it.trim() }
          .filter { it.isNotEmpty() }
          .joinToString(prefix = "[", postfix = "]") { simpleJsonString(it) }
  return simpleJsonObject(
      "consumerId" to simpleJsonString(consumerId.trim()),
      "claimToken" to simpleJsonString(claimToken.trim()),
      "eventIds" to eventIdsJson,
  )
}

/**
 * Nests the media key, MIME type and optional trimmed file name under coverImage. Media key and
 * MIME type are not trimmed here.
 */
internal fun buildWorldCoverUpdateRequestBody(
    mediaKey: String,
    mimeType: String,
    fileName: String?,
): String =
    simpleJsonObject(
        "coverImage" to
            simpleJsonObject(
                "mediaKey" to simpleJsonString(mediaKey),
                "mimeType" to simpleJsonString(mimeType),
                "fileName" to fileName?.trim()?.takeIf { it.isNotEmpty() }?.let { simpleJsonString(it) },
            ),
    )

/**
 * Missing top-level strings become empty, and events that fail parseWorldRealtimeEvent are
 * skipped. A claim can therefore hold fewer events than the server sent.
 */
fun parseWorldRealtimeClaim(rawJson: String): WorldRealtimeClaim {
  val json = SimpleJsonObject.parse(rawJson)
  val eventsArray = json.array("events")
  val events =
      buildList {
        if (eventsArray != null) {
          for (index in 0 until eventsArray.length()) {
            val item = eventsArray.obj(index) ?: continue
            parseWorldRealtimeEvent(item)?.let { add(it) }
          }
        }
      }
  return WorldRealtimeClaim(
      json.string("consumerId") ?: "",
      json.string("claimToken") ?: "",
      json.string("leaseUntil") ?: "",
      json.string("claimedAt") ?: "",
      events,
  )
}

/**
 * Missing strings become empty. The two id lists are read as given, and callers add their sizes.
 */
fun parseWorldRealtimeAck(rawJson: String): WorldRealtimeAck {
  val json = SimpleJsonObject.parse(rawJson)
  return WorldRealtimeAck(
      json.string("consumerId") ?: "",
      json.stringList("ackedEventIds"),
      json.stringList("alreadyAckedEventIds"),
      json.string("acknowledgedAt") ?: "",
  )
}

/**
 * A string that is not valid JSON gives null instead of an exception.
 */
fun parseWorldRealtimeEvent(rawJson: String): WorldRealtimeEvent? =
    runCatching { parseWorldRealtimeEvent(SimpleJsonObject.parse(rawJson)) }.getOrNull()

/**
 * The event id falls back to "id" when "eventId" is missing or empty. All four identifying fields
 * must be non-empty, or the event is dropped. The payload reason is optional.
 */
fun parseWorldRealtimeEvent(rawJson: SimpleJsonObject): WorldRealtimeEvent? {
  val eventId = (rawJson.string("eventId") ?: "").ifEmpty { rawJson.string("id") ?: "" }
  val topic = rawJson.string("topic") ?: ""
  val aggregateId = rawJson.string("aggregateId") ?: ""
  val emittedAt = rawJson.string("emittedAt") ?: ""
  if (eventId.isEmpty() || topic.isEmpty() || aggregateId.isEmpty() || emittedAt.isEmpty()) {
    return null
  }
  return WorldRealtimeEvent(
      eventId,
      topic,
      aggregateId,
      emittedAt,
      rawJson.obj("payload")?.string("reason"),
  )
}

/**
 * Only the cover's display URL is taken from the settings response. It is null when the response
 * has no coverImage object.
 */
internal fun parseWorldSettingsEnvelope(rawJson: String): WorldRemoteSettings =
    WorldRemoteSettings(resolveWorldCoverDisplayUrl(SimpleJsonObject.parse(rawJson).obj("coverImage")))

/**
 * An explicit MIME type wins, lowercased. Otherwise the type is guessed from the file name, and
 * "image/jpeg" is used when both give nothing.
 */
internal fun resolveWorldCoverMimeType(mimeType: String?, fileName: String?): String {
  mimeType?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { return it }
  val guessed = fileName?.trim()?.takeIf { it.isNotEmpty() }?.let { URLConnection.guessContentTypeFromName(it) }
  return guessed?.trim()?.takeIf { it.isNotEmpty() } ?: "image/jpeg"
}

/**
 * contentJson is stored as a serialized string, "{}" when absent. The revision is narrowed to Int.
 * Optional refs and dates stay nullable.
 */
private fun parseWorldFeedProjectionAsset(json: SimpleJsonObject): WorldFeedProjectionAsset =
    WorldFeedProjectionAsset(
        json.requiredString("id"),
        json.requiredString("spaceId"),
        json.requiredString("assetType"),
        json.string("collectionType"),
        json.requiredString("visibility"),
        json.string("ownerAccountId"),
        json.requiredString("status"),
        json.requiredString("title"),
        json.string("coverRef"),
        json.string("contentRef"),
        json.obj("contentJson")?.toJsonString() ?: "{}",
        json.string("contentSchemaVersion"),
        json.obj("userState")?.let { parseWorldFeedProjectionAssetUserState(it) },
        json.long("revision", 0L).toInt(),
        json.boolean("immutable", false),
        json.requiredString("occurredAt"),
        json.requiredString("readyAt"),
        json.string("archivedAt"),
        json.requiredString("createdAt"),
        json.requiredString("updatedAt"),
        json.string("deletedAt"),
    )

private fun parseWorldFeedProjectionAssetUserState(json: SimpleJsonObject): WorldFeedProjectionAssetUserState =
    WorldFeedProjectionAssetUserState(
        json.requiredString("assetUserStateId"),
        json.requiredString("assetId"),
        json.requiredString("spaceId"),
        json.requiredString("accountId"),
        json.requiredString("status"),
        json.string("readAt"),
        json.string("openedAt"),
        json.string("redDotClearedAt"),
        json.long("lastSeenRevision", 0L).toInt(),
        json.string("personalTitle"),
        json.string("personalNote"),
        json.string("personalCoverRef"),
        json.requiredString("createdAt"),
        json.requiredString("updatedAt"),
    )

/**
 * An explicit actor alias decides first. Otherwise a matching account id means ME. A missing or
 * unmatched author, including an unknown actor string, is shown as the partner.
 */
private fun resolveWorldAuthor(
    authorActor: String?,
    authorAccountId: String?,
    participants: WorldParticipants,
): WorldAuthor {
  when (authorActor?.trim()?.lowercase()) {
    "me", "self" -> return WorldAuthor(WorldActor.ME, participants.currentDisplayName)
    "ai", "system", "pelvania" -> return WorldAuthor(WorldActor.AI, WORLD_AI_NAME)
    "partner", "counterparty" -> return WorldAuthor(WorldActor.PARTNER, participants.partnerName)
  }
  return if (authorAccountId != null && authorAccountId == participants.currentAccountId) {
    WorldAuthor(WorldActor.ME, participants.currentDisplayName)
  } else {
    WorldAuthor(WorldActor.PARTNER, participants.partnerName)
  }
}

/**
 * Together-read uses a fixed label. Self-read, unknown and missing modes use the owner's name only
 * when the owner is the current user or the known partner, and null otherwise. Directed modes join
 * reader and recipient names when both exist, otherwise a fixed direction label.
 */
private fun resolveWorldCoReadingReaderLabel(
    asset: WorldFeedProjectionAsset,
    content: SimpleJsonObject,
    participants: WorldParticipants?,
): String? {
  val mode = resolveWorldCoReadingMode(content)
  if (mode != "read_to_partner" && mode != "read_from_partner") {
    if (mode == "together_read") {
      return "双人共读"
    }
    val ownerAccountId = asset.ownerAccountId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (participants == null) {
      return null
    }
    val ownerName =
        if (ownerAccountId == participants.currentAccountId) {
          participants.currentDisplayName
        } else if (ownerAccountId == participants.partnerAccountId) {
          participants.partnerName
        } else {
          null
        }
    return ownerName?.trim()?.takeIf { it.isNotEmpty() }
  }
  val direction = content.obj("direction")
  val reader = direction?.obj("reader")
  val recipient = direction?.obj("recipient")
  val readerName =
      firstNonBlankWorldValue(
          reader?.string("displayName"),
          content.string("readerDisplayName"),
          content.string("readerName"),
          content.string("performerLabel"),
          content.string("readerLabel"),
      )
  val recipientName =
      firstNonBlankWorldValue(
          recipient?.string("displayName"),
          content.string("recipientDisplayName"),
          content.string("recipientName"),
          content.string("recipientLabel"),
      )
  if (readerName != null && recipientName != null) {
    return "${readerName}读给$recipientName"
  }
  return if (mode == "read_from_partner") "TA读给我" else "读给 TA"
}

/**
 * Only one media type is reported, with video first, then audio, then images. Two images and one
 * video give the one-video line.
 */
private fun buildManualWorldHighlight(media: List<WorldMedia>): String? {
  if (media.isEmpty()) {
    return null
  }
  val imageCount = media.count { it.kind == WorldMediaKind.IMAGE }
  val videoCount = media.count { it.kind == WorldMediaKind.VIDEO }
  val audioCount = media.count { it.kind == WorldMediaKind.AUDIO }
  return when {
    videoCount > 0 -> "包含 $videoCount 个视频"
    audioCount > 0 -> "包含 $audioCount 段音频"
    imageCount > 0 -> "包含 $imageCount 张图片"
    else -> null
  }
}

/**
 * Same priority as the highlight. With only images, one image and several images get different
 * sentences.
 */
private fun defaultManualWorldBody(media: List<WorldMedia>): String {
  val fallback = "想把这一刻留在你们的共同动态里。"
  if (media.isEmpty()) {
    return fallback
  }
  val imageCount = media.count { it.kind == WorldMediaKind.IMAGE }
  val videoCount = media.count { it.kind == WorldMediaKind.VIDEO }
  val audioCount = media.count { it.kind == WorldMediaKind.AUDIO }
  return when {
    videoCount > 0 -> "留下一段只属于你们的视频。"
    audioCount > 0 -> "留下一段只属于你们的回听。"
    imageCount == 1 -> "留下一张只属于你们的照片。"
    imageCount > 1 -> "留下一组只属于你们的照片。"
    else -> fallback
  }
}

/**
 * Only images are numbered from 1. Video and audio always get the same label.
 */
internal fun defaultWorldDraftMediaLabel(kind: WorldMediaKind, index: Int): String =
    when (kind) {
      WorldMediaKind.IMAGE -> "图片 ${index + 1}"
      WorldMediaKind.VIDEO -> "视频"
      WorldMediaKind.AUDIO -> "音频"
    }

/**
 * A blank kind becomes "image", which matches no explicit branch, so the MIME type and duration
 * can still change it. Kind "image" with MIME type "video/mp4" gives VIDEO.
 */
private fun parseWorldMediaKind(
    value: String?,
    mimeType: String? = null,
    durationMs: Long = 0L,
): WorldMediaKind {
  val normalizedKind = (value ?: "").trim().lowercase().ifBlank { "image" }
  val normalizedMimeType = (mimeType ?: "").trim().lowercase()
  return when {
    normalizedKind == "video" -> WorldMediaKind.VIDEO
    normalizedKind == "audio" || normalizedKind == "voice-note" || normalizedKind == "voice" -> WorldMediaKind.AUDIO
    normalizedMimeType.startsWith("video/") -> WorldMediaKind.VIDEO
    normalizedMimeType.startsWith("audio/") -> WorldMediaKind.AUDIO
    durationMs > 0L -> WorldMediaKind.VIDEO
    else -> WorldMediaKind.IMAGE
  }
}

/**
 * Images preview from the largest thumbnail, and videos from a poster frame, then a thumbnail.
 * Only videos have a separate playback variant. Each choice falls back to the plain signedUrl.
 */
private fun resolveWorldMediaUrls(item: SimpleJsonObject, kind: WorldMediaKind): WorldResolvedMediaUrls {
  val signedUrl = item.string("signedUrl")
  val previewSignedUrl =
      when (kind) {
        WorldMediaKind.IMAGE -> selectWorldVariantSignedUrl(item, listOf("thumbnail")) ?: signedUrl
        WorldMediaKind.VIDEO ->
            selectWorldVariantSignedUrl(item, listOf("poster_frame", "thumbnail")) ?: signedUrl
        WorldMediaKind.AUDIO -> signedUrl
      }
  val playbackSignedUrl =
      when (kind) {
        WorldMediaKind.IMAGE, WorldMediaKind.AUDIO -> signedUrl
        WorldMediaKind.VIDEO -> selectWorldVariantSignedUrl(item, listOf("playback_mp4")) ?: signedUrl
      }
  return WorldResolvedMediaUrls(signedUrl, previewSignedUrl, playbackSignedUrl)
}

/**
 * Prefers the largest thumbnail variant, then the cover's own signedUrl.
 */
private fun resolveWorldCoverDisplayUrl(coverImage: SimpleJsonObject?): String? {
  if (coverImage == null) {
    return null
  }
  return selectWorldVariantSignedUrl(coverImage, listOf("thumbnail")) ?: coverImage.string("signedUrl")
}

// Picks the largest variant (by width * height) of the first preferred kind that has a signed URL.
private fun selectWorldVariantSignedUrl(item: SimpleJsonObject, preferredKinds: List<String>): String? {
  val variants = item.array("variants") ?: return null
  for (preferredKind in preferredKinds) {
    var bestUrl: String? = null
    var bestArea = Long.MIN_VALUE
    for (index in 0 until variants.length()) {
      val variant = variants.obj(index) ?: continue
      if (!(variant.string("kind") ?: "").trim().equals(preferredKind, ignoreCase = true)) {
        continue
      }
      val url = variant.string("signedUrl")?.trim()?.takeIf { it.isNotEmpty() } ?: continue
      val area =
          variant.long("width", 0L).coerceAtLeast(0L) * variant.long("height", 0L).coerceAtLeast(0L)
      // A tie keeps the later variant, because of >=. Two thumbnails of 100x100 and 200x50 both
      // have area 10000, so the second wins. Missing or negative sizes count as area 0.
      if (bestUrl == null || area >= bestArea) {
        bestUrl = url
        bestArea = area
      }
    }
    if (bestUrl != null) {
      return bestUrl
    }
  }
  return null
}

internal fun WorldMediaKind.toApiValue(): String =
    when (this) {
      WorldMediaKind.IMAGE -> "image"
      WorldMediaKind.VIDEO -> "video"
      WorldMediaKind.AUDIO -> "audio"
    }

/**
 * The upload purpose sent when creating an intent for each media kind.
 */
internal fun WorldMediaKind.toUploadPurpose(): String =
    when (this) {
      WorldMediaKind.IMAGE -> "moment-photo"
      WorldMediaKind.VIDEO -> "moment-video"
      WorldMediaKind.AUDIO -> "moment-audio"
    }

/**
 * Counts media refs carrying a postcard id. With none, a top-level postcardId counts as one
 * postcard.
 */
private fun countLifeScreenVoicePostcards(content: SimpleJsonObject): Int {
  val mediaRefs = content.array("mediaRefs")
  var postcards = 0
  for (index in 0 until mediaRefs.lengthOrZero()) {
    if (mediaRefs?.obj(index)?.string("postcardId") != null) {
      postcards++
    }
  }
  if (postcards > 0) {
    return postcards
  }
  return if (content.string("postcardId") != null) 1 else 0
}

/**
 * A non-positive duration becomes null. Values above Int.MAX_VALUE are clamped instead of
 * wrapping.
 */
private fun parseWorldDurationMs(value: Long): Int? {
  if (value <= 0L) {
    return null
  }
  return value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Blank input and any string Instant.parse rejects give null, so callers fall back to the next
 * timestamp or to 0.
 */
private fun parseIsoEpochMs(value: String?): Long? {
  val normalized = value?.trim() ?: ""
  if (normalized.isEmpty()) {
    return null
  }
  return try {
    Instant.parse(normalized).toEpochMilli()
  } catch (_: Exception) {
    null
  }
}

private fun SimpleJsonArray?.lengthOrZero(): Int = this?.length() ?: 0

/**
 * Only a 409 whose message, code or raw body contains one of the three phrases is retried as
 * pending. The body is searched as lowercase text.
 */
internal fun isWorldUploadCompletionPendingConflict(error: Throwable): Boolean {
  val apiError = error as? NativeAuthApiException ?: return false
  if (apiError.statusCode != 409) {
    return false
  }
  return worldApiErrorSignals(apiError).any { signal ->
    signal.contains("media object has not been uploaded") ||
        signal.contains("mediakey has not been uploaded") ||
        signal.contains("upload intent could not be completed")
  }
}

/**
 * A 404 that looks like a missing route or handler, or a 409 saying the intent is no longer
 * pending, lets completion return without error. Any other status is never deferred.
 */
internal fun canDeferWorldUploadCompletion(error: Throwable): Boolean {
  val apiError = error as? NativeAuthApiException ?: return false
  val signals = worldApiErrorSignals(apiError)
  return when (apiError.statusCode) {
    404 ->
        signals.any { signal ->
          signal.contains("route not found") ||
              signal.contains("handler not found") ||
              signal.contains("not implemented")
        }
    409 -> signals.any { signal -> signal.contains("upload intent is not pending") }
    else -> false
  }
}

/**
 * Gathers message, code and raw body, lowercased. Blank ones are left out.
 */
private fun worldApiErrorSignals(error: NativeAuthApiException): List<String> =
    buildList {
      error.message?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it.lowercase()) }
      error.code?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it.lowercase()) }
      error.rawJson.trim().takeIf { it.isNotEmpty() }?.let { add(it.lowercase()) }
    }

/**
 * URLEncoder form-encodes, turning spaces into "+". These are then changed to "%20" for paths: "a
 * b" becomes "a%20b". A literal "+" was already encoded as "%2B" and is unaffected.
 */
internal fun encodePathSegment(value: String): String =
    URLEncoder.encode(value.trim(), StandardCharsets.UTF_8.toString()).replace("+", "%20")

/**
 * Filters the feed endpoint cannot filter by map to null, so no source parameter is sent.
 */
fun WorldSourceFilter.canonicalWorldFeedSource(): String? =
    when (this) {
      WorldSourceFilter.ALL -> "all"
      WorldSourceFilter.MANUAL -> "user"
      WorldSourceFilter.CO_READING -> "co_reading"
      WorldSourceFilter.CAPSULE,
      WorldSourceFilter.LIFE_SCREEN,
      WorldSourceFilter.COMFORT_VOUCHER,
      WorldSourceFilter.SHARED_WISH -> null
    }

/**
 * Source and cursor are optional, but limit is always appended. Source "co_reading", cursor "c 1"
 * and limit 20 give "/world/feed?source=co_reading&cursor=c%201&limit=20".
 */
internal fun buildWorldFeedPath(
    limit: Int,
    source: String?,
    cursor: String?,
): String {
  val query = mutableListOf<String>()
  source?.trim()?.takeIf(String::isNotEmpty)?.let { query += "source=${encodePathSegment(it)}" }
  cursor?.trim()?.takeIf(String::isNotEmpty)?.let { query += "cursor=${encodePathSegment(it)}" }
  query += "limit=$limit"
  return "/world/feed?${query.joinToString("&")}"
}

/**
 * Throws IllegalStateException naming the method that was not wired.
 */
internal fun unsupportedWorldMethod(methodName: String): Nothing {
  throw IllegalStateException("WorldFeedRepository requires $methodName to be wired.")
}
