/*
 * Loads relationship-ring snapshots and submits feedback through an API, wrapping each call in
 * withSessionRefreshRetry with injected functions that read, save and refresh the session.
 * Responses go through the ring parsers, and loaded snapshots are checked against the query before
 * they are returned. fromContext builds a working instance from one session store and one auth API
 * client, which both refreshes sessions and carries the ring API calls.
 */
package com.pelvania.mobile.relationshipring

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException

/**
 * The session defaults return no session, ignore saves and throw on refresh, so instances built
 * without fromContext need real functions for authenticated calls; api has no default.
 */
class RelationshipRingRepository internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        error("RelationshipRingRepository.refreshSession is not configured")
    },
    private val api: RelationshipRingApi,
) : RelationshipRingDataSource {
    override suspend fun load(query: RelationshipRingQuery): RelationshipRingSnapshot =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看关系年轮。",
        ) { session ->
            val remote = api.getRelationshipRing(session = session, query = query)
            val snapshot = RelationshipRingRemoteParser.parse(remote)
            // require throws IllegalArgumentException when the parsed surface differs from the
            // requested one, so a response for another scope is never returned as the requested
            // one.
            require(snapshot.surface == query.surface) {
                "relationship-ring response surface does not match requested scope"
            }
            // Only HISTORY queries compare segment ids: a request for segment "a" answered with
            // segment "b" is rejected, while other surfaces accept any segment id.
            if (query.surface == RelationshipRingSurface.HISTORY) {
                require(snapshot.relationshipSegmentId == query.relationshipSegmentId) {
                    "relationship-ring response segment does not match requested history"
                }
            }
            snapshot
        }

    // Uses the same session handling as load, but the parsed receipt is returned without any check
    // against the submitted feedback.
    internal suspend fun submitFeedback(feedback: RelationshipRingFeedback): RelationshipRingFeedbackReceipt =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再反馈关系年轮。",
        ) { session ->
            RelationshipRingFeedbackParser.parse(
                api.submitRelationshipRingFeedback(
                    session = session,
                    feedback = feedback,
                ),
            )
        }

    companion object {
        fun fromContext(context: Context): RelationshipRingRepository {
            val appContext = context.applicationContext
            val runtimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(
                sessionMirrorStore = SessionMirrorStore.fromContext(appContext),
            )
            // The providers are lambdas, so runtimeConfigProvider.read() and
            // endpointIdStore.ensure() run each time the client invokes them, not once here.
            val authApiClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = { endpointIdStore.ensure() },
                debugCaPem = loadBundledDebugCaPem(appContext),
            )
            return RelationshipRingRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = authApiClient::refreshSession,
                api = NativeRelationshipRingApiClient(apiClient = authApiClient),
            )
        }

        // Returns null when the bundled CA asset is absent.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { input ->
                    input.readBytes()
                }
            } catch (_: FileNotFoundException) {
                // Only a missing asset is caught; other I/O errors while opening or reading
                // propagate out of fromContext.
                null
            }
        }
    }
}
