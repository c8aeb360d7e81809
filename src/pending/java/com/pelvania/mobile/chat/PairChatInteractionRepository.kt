package com.pelvania.mobile.chat

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException

/**
 * The default refresh and accept calls go through unsupported. fromContext supplies working ones.
 */
class PairChatInteractionRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val currentSpaceIdReader: () -> String? = { null },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        unsupported("refreshSession")
    },
    private val idempotencyKeyFactory: () -> String = {
        "pair-chat-interaction-${java.util.UUID.randomUUID()}"
    },
    private val acceptInteractionCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        Boolean,
        String,
        Map<String, String>,
        String?,
        String?,
    ) -> PairChatInteractionReceipt = { _, _, _, _, _, _, _, _ ->
        unsupported("acceptInteraction")
    },
) {
    suspend fun sendInteraction(
        kind: PairChatInteractionType,
        source: PairChatInteractionSource,
        sentFrom: String = "app-chat",
        threadId: String? = null,
        idempotencyKey: String? = null,
        preferredSpaceId: String? = null,
    ): PairChatInteractionReceipt {
        // A blank sentFrom falls back to the same default as an omitted one.
        val normalizedSentFrom = sentFrom.trim().ifEmpty { "app-chat" }
        val normalizedThreadId = threadId?.trim()?.takeIf { it.isNotEmpty() }
        // The key is fixed here, outside the session block, so a session-refresh retry and the
        // retry without thread context both send the same key. If the caller gives no key, the
        // factory's key is used. If that is blank too, a fresh random key is used.
        val normalizedIdempotencyKey = idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: idempotencyKeyFactory().trim().takeIf { it.isNotEmpty() }
            ?: "pair-chat-interaction-${java.util.UUID.randomUUID()}"
        val normalizedPreferredSpaceId = preferredSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        return withAuthenticatedSession { session ->
            val spaceId = requireCurrentSpaceId(normalizedPreferredSpaceId)
            val payload = mapOf("source" to source.wireValue)
            performAcceptInteraction(
                session = session,
                spaceId = spaceId,
                kind = kind,
                sentFrom = normalizedSentFrom,
                payload = payload,
                threadId = normalizedThreadId,
                idempotencyKey = normalizedIdempotencyKey,
            )
        }
    }

    private suspend fun performAcceptInteraction(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        kind: PairChatInteractionType,
        sentFrom: String,
        payload: Map<String, String>,
        threadId: String?,
        idempotencyKey: String?,
    ): PairChatInteractionReceipt {
        return try {
            acceptInteractionCall(
                session,
                spaceId,
                kind.wireValue,
                kind.negative,
                sentFrom,
                payload,
                threadId,
                idempotencyKey,
            )
        } catch (error: NativeAuthApiException) {
            // Retry once without the thread context when the error allows it.
            if (shouldRetryWithoutThreadContext(error, threadId, idempotencyKey)) {
                // This retry reuses the same session and idempotency key and only drops the thread
                // ID. If it fails, that error propagates with no further attempt.
                acceptInteractionCall(
                    session,
                    spaceId,
                    kind.wireValue,
                    kind.negative,
                    sentFrom,
                    payload,
                    null,
                    idempotencyKey,
                )
            } else {
                throw error
            }
        }
    }

    private suspend fun requireCurrentSpaceId(preferredSpaceId: String? = null): String {
        // A blank space ID counts as unavailable.
        val current = currentSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }
        check(current != null) { "当前关系能力快照不可用，无法发送互动。" }
        // A caller-supplied space ID must match the current one exactly after trimming. A mismatch
        // throws IllegalStateException instead of posting to a different space.
        check(preferredSpaceId == null || preferredSpaceId == current) { "关系空间已变化，请重新读取后重试。" }
        return current
    }

    private suspend fun <T> withAuthenticatedSession(
        block: suspend (NativeAuthSessionSnapshot) -> T,
    ): T {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSession = refreshSessionCall,
            missingSessionMessage = "请先登录后再发送互动。",
            block = block,
        )
    }

    companion object {
        fun fromContext(context: Context): PairChatInteractionRepository {
            val appContext = context.applicationContext
            val runtimeConfigProvider = RuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val authSessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val mirrorStore = AppMirrorStore.fromContext(appContext)
            val bundledDebugCaPem = loadBundledDebugCaPem(appContext)
            val authApiClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                hostAliasProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = { endpointIdStore.ensure() },
                trustedRootCaPemOverride = bundledDebugCaPem,
            )
            return PairChatInteractionRepository(
                currentSessionReader = authSessionStore::read,
                sessionSaver = authSessionStore::save,
                currentSpaceIdReader = { mirrorStore.read().activeRelationshipSpaceIdOrNull() },
                refreshSessionCall = authApiClient::refreshSession,
                acceptInteractionCall = { session, spaceId, kind, negative, sentFrom, payload, threadId, idempotencyKey ->
                    val headers = buildMap {
                        // The mirror is read on every call, so headers reflect its current state
                        // rather than its state at construction.
                        putAll(mirrorStore.read().relationshipAuthorityHeaders())
                        // The key is added after the authority headers, so it replaces any
                        // Idempotency-Key header from the mirror. A blank or null key means no
                        // such header is sent.
                        idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Idempotency-Key", it) }
                    }
                    val response = authApiClient.postAuthorizedJson(
                        accessToken = session,
                        path = "/interactions",
                        body = buildSendInteractionBody(
                            spaceId = spaceId,
                            kind = kind,
                            negative = negative,
                            sentFrom = sentFrom,
                            payload = payload,
                            threadId = threadId,
                        ),
                        extraHeaders = headers,
                    )
                    throwIfInteractionBusyDecision(response)
                    parseInteractionReceipt(response)
                },
            )
        }

        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                // Only a missing asset yields null. Other read errors propagate.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}
