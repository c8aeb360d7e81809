package com.pelvania.mobile.chat

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex

/**
 * Every remote operation is injected as a function that takes the access token and endpoint id.
 * This lets callers and tests swap transports. Hooks that default to null are optional features.
 */
class CoReadingRepository(
    private val currentAuthSession: () -> NativeAuthSessionSnapshot?,
    private val persistAuthSession: (NativeAuthSessionSnapshot) -> Unit,
    private val snapshotSource: () -> AppMirrorSnapshot,
    private val request: AuthenticatedJsonRequest,
    private val streamRequest: (suspend (
        method: String,
        path: String,
        accessToken: String,
        endpointId: String,
        extraHeaders: Map<String, String>,
    ) -> Flow<CoReadingStreamEvent>)? = null,
    private val archiveSession: (suspend (
        accessToken: String,
        endpointId: String,
        sessionId: String,
        idempotencyKey: String,
    ) -> Unit)? = null,
    private val loadSessionMessages: suspend (
        accessToken: String,
        endpointId: String,
        sessionId: String,
    ) -> List<CoReadingMessage> = { _, _, _ -> emptyList() },
    nowMs: () -> Long = { System.currentTimeMillis() },
    private val createSession: (suspend (
        accessToken: String,
        endpointId: String,
        idempotencyKey: String,
        request: CreateCoReadingSessionRequest,
    ) -> CoReadingSessionResponse)? = null,
    private val listSessions: (suspend (
        accessToken: String,
        endpointId: String,
    ) -> List<CoReadingSession>)? = null,
    private val sendMessage: suspend (
        accessToken: String,
        endpointId: String,
        sessionId: String,
        idempotencyKey: String,
        clientMessageId: String,
        text: String,
    ) -> CoReadingMessage,
    private val saveHighlight: suspend (
        accessToken: String,
        endpointId: String,
        sessionId: String,
        idempotencyKey: String,
        documentId: String,
        anchor: String,
        note: String?,
    ) -> CoReadingHighlight,
    private val downloadDocument: suspend (
        accessToken: String,
        endpointId: String,
        documentId: String,
        downloadPath: String,
    ) -> ByteArray,
    private val loadReadiness: suspend (
        accessToken: String,
        endpointId: String,
    ) -> CoReadingReadiness,
    private val patchSession: (suspend (
        accessToken: String,
        endpointId: String,
        sessionId: String,
        idempotencyKey: String,
        request: PatchCoReadingSessionRequest,
    ) -> CoReadingSessionResponse)? = null,
    private val updateReadingPosition: suspend (
        accessToken: String,
        endpointId: String,
        spaceId: String,
        sessionId: String,
        idempotencyKey: String,
        documentId: String,
        chapterId: String?,
        offset: Int,
        progress: Double,
    ) -> Unit,
    private val shareDocument: suspend (
        accessToken: String,
        endpointId: String,
        spaceId: String,
        sessionId: String,
        idempotencyKey: String,
        documentId: String,
        title: String,
        mimeType: String,
    ) -> CoReadingDocument,
    private val reactToMessage: suspend (
        accessToken: String,
        endpointId: String,
        spaceId: String,
        sessionId: String,
        messageId: String,
        idempotencyKey: String,
        reaction: String,
    ) -> Unit,
    private val actorUserId: () -> String? = { null },
) {
    private val requestMutex = Mutex()
    // The nowMs parameter is consumed here only, so the failure cache is the sole user of the
    // injected clock.
    private val failureCache = CoReadingFailureCache(nowMs = nowMs)
    private var cacheScopeKey: String? = null
    private var cachedReadiness = CachedReadiness()
    private var cachedSessions = CachedSessions()
    // The key includes the auth scope, so a session id cached under one scope is never served
    // under another.
    private val cachedMessages = mutableMapOf<ScopedSessionCacheKey, CachedMessages>()
    private val pendingScopeKeysByStream = mutableMapOf<String, String>()
    private val pendingIdempotencyKeysByStream = mutableMapOf<String, PendingIdempotencyKey>()
    private val pendingSessionRequestGenerations = mutableMapOf<Int, String>()

    // Data-class equality uses both fields, so the same session id under two auth scopes gives two
    // distinct keys.
    private data class ScopedSessionCacheKey(
        val authScopeKey: String,
        val sessionId: String,
    )

    // Equality covers the auth scope and the space id together, as with the session key.
    private data class ScopedSnapshotCacheKey(
        val authScopeKey: String,
        val spaceId: String,
    )

    // The key value is stored together with the time it was created.
    private data class PendingIdempotencyKey(
        val value: String,
        val createdAtEpochMs: Long,
    )

    companion object {
        fun fromContext(context: Context): CoReadingRepository {
            return fromContext(context = context, expectedSession = null, bindToExpectedSession = false)
        }

        // Unlike the one-argument overload, this always binds to the store, even when
        // expectedSession is null.
        fun fromContext(context: Context, expectedSession: NativeAuthSessionSnapshot?): CoReadingRepository {
            return fromContext(context = context, expectedSession = expectedSession, bindToExpectedSession = true)
        }

        private fun fromContext(
            context: Context,
            expectedSession: NativeAuthSessionSnapshot?,
            bindToExpectedSession: Boolean,
        ): CoReadingRepository {
            // Using the application context keeps the stores and clients from holding on to a
            // shorter-lived context.
            val appContext = context.applicationContext
            val runtimeConfigProvider = RuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val authStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val binding = if (bindToExpectedSession) {
                NativeAuthSessionScopeBinding(authStore, expectedSession)
            } else {
                null
            }
            // The read and write must come from the same source. Otherwise a bound repository
            // could read the expected session but persist to the raw store.
            val authSnapshotSource: () -> NativeAuthSessionSnapshot? =
                binding?.let { it::read } ?: authStore::read
            val persistAuth: (NativeAuthSessionSnapshot) -> Unit =
                binding?.let { it::write } ?: authStore::write
            val snapshotStore = AppMirrorStore.fromContext(appContext)
            // This loads once per repository. The same bytes are shared by the API client and
            // every download transport.
            val bundledCaPem = loadBundledDebugCaPem(appContext)
            // The endpoint, pinned leaf and endpoint identity are lambdas, so each request reads
            // the current values. The bundled CA is fixed when the repository is built.
            val apiClient =
                NativeAuthApiClient(
                    baseUrl = { runtimeConfigProvider.current().appEndpoint },
                    pinnedLeafCertificatePem = { runtimeConfigProvider.current().pinnedLeafCertificatePem },
                    endpointIdentity = { endpointStore.read() },
                    pinnedCaCertificatePem = bundledCaPem,
                )

            // This reads the mirror snapshot at request time, not at construction. List and
            // readiness use the optional variant so they can run without an active space; every
            // other call uses this one.
            fun relationshipHeaders(spaceId: String? = null): Map<String, String> =
                snapshotStore.read().requireRelationshipAuthorityHeaders(spaceId)

            // Empty when no relationship space is active.
            fun optionalRelationshipHeaders(spaceId: String? = null): Map<String, String> {
                val snapshot = snapshotStore.read()
                // With no active space, an explicit spaceId is ignored and the headers stay empty.
                return if (snapshot.activeRelationshipSpaceIdOrNull() == null) {
                    emptyMap()
                } else {
                    snapshot.requireRelationshipAuthorityHeaders(spaceId)
                }
            }

            // streamRequest, nowMs and actorUserId are not passed, so the streaming hook stays
            // null and actorUserId always returns null. spaceId reaches the position, share and
            // reaction calls only through the relationship headers. Each download builds a new
            // transport from the runtime config at call time, so endpoint, timeout and pin changes
            // apply to the next download.
            return CoReadingRepository(
                currentAuthSession = authSnapshotSource,
                persistAuthSession = persistAuth,
                snapshotSource = { snapshotStore.read() },
                request = apiClient::request,
                archiveSession = { accessToken, endpointId, sessionId, idempotencyKey ->
                    apiClient.archiveCoReadingSession(
                        accessToken, endpointId, sessionId, idempotencyKey,
                        extraHeaders = relationshipHeaders(),
                    )
                },
                loadSessionMessages = { accessToken, endpointId, sessionId ->
                    apiClient.listCoReadingMessages(
                        accessToken, endpointId, sessionId,
                        extraHeaders = relationshipHeaders(),
                    )
                },
                createSession = { accessToken, endpointId, idempotencyKey, request ->
                    apiClient.createCoReadingSession(
                        accessToken, endpointId, idempotencyKey, request,
                        extraHeaders = relationshipHeaders(),
                    )
                },
                listSessions = { accessToken, endpointId ->
                    apiClient.listCoReadingSessions(
                        accessToken, endpointId,
                        extraHeaders = optionalRelationshipHeaders(),
                    )
                },
                sendMessage = { accessToken, endpointId, sessionId, idempotencyKey, clientMessageId, text ->
                    apiClient.sendCoReadingMessage(
                        accessToken, endpointId, sessionId, idempotencyKey, clientMessageId, text,
                        extraHeaders = relationshipHeaders(),
                    )
                },
                saveHighlight = { accessToken, endpointId, sessionId, idempotencyKey, documentId, anchor, note ->
                    apiClient.saveCoReadingHighlight(
                        accessToken, endpointId, sessionId, idempotencyKey, documentId, anchor, note,
                        extraHeaders = relationshipHeaders(),
                    )
                },
                downloadDocument = { accessToken, endpointId, documentId, downloadPath ->
                    val runtimeConfig = runtimeConfigProvider.current()
                    HttpNativeAuthTransport(
                        baseUrl = runtimeConfig.appEndpoint,
                        timeout = runtimeConfig.requestTimeout,
                        pinnedLeafCertificatePem = runtimeConfig.pinnedLeafCertificatePem,
                        bundledCaPem = bundledCaPem,
                    ).download(
                        path = downloadPath,
                        accessToken = accessToken,
                        endpointId = endpointId,
                        documentId = documentId,
                    )
                },
                loadReadiness = { accessToken, endpointId ->
                    apiClient.loadCoReadingReadiness(
                        accessToken, endpointId,
                        extraHeaders = optionalRelationshipHeaders(),
                    )
                },
                patchSession = { accessToken, endpointId, sessionId, idempotencyKey, request ->
                    apiClient.patchCoReadingSession(
                        accessToken, endpointId, sessionId, idempotencyKey, request,
                        extraHeaders = relationshipHeaders(),
                    )
                },
                updateReadingPosition = { accessToken, endpointId, spaceId, sessionId, idempotencyKey,
                        documentId, chapterId, offset, progress ->
                    apiClient.updateCoReadingPosition(
                        accessToken, endpointId, sessionId, idempotencyKey, documentId, chapterId, offset, progress,
                        extraHeaders = relationshipHeaders(spaceId),
                    )
                },
                shareDocument = { accessToken, endpointId, spaceId, sessionId, idempotencyKey,
                        documentId, title, mimeType ->
                    apiClient.shareCoReadingDocument(
                        accessToken, endpointId, sessionId, idempotencyKey, documentId, title, mimeType,
                        extraHeaders = relationshipHeaders(spaceId),
                    )
                },
                reactToMessage = { accessToken, endpointId, spaceId, sessionId, messageId, idempotencyKey, reaction ->
                    apiClient.reactToCoReadingMessage(
                        accessToken, endpointId, sessionId, messageId, idempotencyKey, reaction,
                        extraHeaders = relationshipHeaders(spaceId),
                    )
                },
            )
        }

        // Returns null when the debug root CA isn't bundled as an asset.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                // use() closes the asset stream even if readBytes throws.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                // Only a missing asset maps to null; any other I/O failure while opening or
                // reading propagates to the caller.
                null
            }
    }
}
