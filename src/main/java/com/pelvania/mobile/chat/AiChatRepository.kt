/*
 * Loads, extends and saves the AI chat conversation for the current account or bound relationship
 * space, and starts its voice sessions. AiChatRepository takes every store, session and network
 * step as an injected lambda, and fromContext builds the production wiring from Android stores. A
 * text turn resolves the space id, reads the stored canonical conversation, sends up to 128 recent
 * messages to the LLM inside an authenticated session, then saves the user and assistant messages
 * together. Realtime voice turns from the platform voice runtime go through that same text-turn
 * path.
 */
package com.pelvania.mobile.chat

import java.util.UUID
import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.NativeAgentToolConfirmationDecisionResponse
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.records.LifeScreenVoiceDraft
import com.pelvania.mobile.runtime.PelvaniaProductPlatformConfig
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.ai.AiLlmMessage
import com.platform.sdk.ai.AiRequest
import com.platform.sdk.core.PlatformHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.platform.sdk.core.PlatformSdkConfig
import java.io.FileNotFoundException
import java.time.Instant
import java.util.Locale

/**
 * Derives the fallback conversation id from a space id, e.g. "personal-pet:abc" gives
 * "app-private-pet-personal-pet:abc".
 */
private fun String.defaultConversationId(): String =
    "app-private-pet-$this"

/**
 * Builds the personal space id from a trimmed account id, so " abc " and "abc" both map to
 * "personal-pet:abc".
 */
private fun personalPetSpaceId(accountId: String): String =
    "personal-pet:${accountId.trim()}"

/**
 * Scene code sent with every LLM request built by requestLlm below.
 */
private const val AI_CHAT_SCENE_CODE = "pelvania_private_chat"

/**
 * One text turn through the native session's AI request endpoint, off the caller's thread.
 * The installation id already travels in the config's headers.
 */
private suspend fun PlatformHttpClient.requestLlm(
    config: PlatformSdkConfig,
    session: NativeAuthSessionSnapshot,
    endpointId: String,
    @Suppress("UNUSED_PARAMETER") installationId: String,
    requestId: String,
    messages: List<AiLlmMessage>,
): String = withContext(Dispatchers.IO) {
    // The request id fills two arguments of AiRequest.llmMessages, and the same message list is
    // passed both inside the request and as a separate argument.
    NativeSessionAiRealtimeTransport(config, session.accessToken, this@requestLlm)
        .requestLlm(AiRequest.llmMessages(AI_CHAT_SCENE_CODE, endpointId, requestId, requestId, messages), messages)
}


/**
 * Appends a user message and then an assistant message, each with a fresh random UUID id.
 * timestampFactory is called once per message, so the two createdAt values can differ. Neither
 * message gets a clientMessageId, so sendCanonicalTurn's duplicate check cannot match them.
 */
internal fun AiChatConversationState.appendUserTurn(
    userText: String,
    assistantText: String,
    userKind: String,
    timestampFactory: () -> String
): AiChatConversationState =
    copy(
        items = items +
            AiChatMessage(
                id = "user-${UUID.randomUUID()}",
                role = "user",
                kind = userKind,
                text = userText,
                createdAt = timestampFactory()
            ) +
            AiChatMessage(
                id = "assistant-${UUID.randomUUID()}",
                role = "assistant",
                kind = "text",
                text = assistantText,
                createdAt = timestampFactory()
            )
    )

/**
 * Appends one assistant text message with a random UUID id, leaving existing items untouched.
 */
internal fun AiChatConversationState.appendAssistantTurn(
    assistantText: String,
    timestampFactory: () -> String
): AiChatConversationState =
    copy(
        items = items +
            AiChatMessage(
                id = "assistant-${UUID.randomUUID()}",
                role = "assistant",
                kind = "text",
                text = assistantText,
                createdAt = timestampFactory()
            )
    )

/**
 * Every dependency is a constructor lambda. The defaults return null, empty or false, or throw
 * UnsupportedOperationException, so a bare instance cannot reach the network. By default
 * relationshipSpaceIdReader uses currentSpaceIdReader and turns a blank value into null.
 * textToSpeechSessionStarter falls back to the realtime starter.
 */
internal class AiChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val relationshipBoundReader: () -> Boolean = { false },
    private val currentSpaceIdReader: () -> String = { "" },
    private val relationshipSpaceIdReader: () -> String? = {
        currentSpaceIdReader().takeIf { it.isNotBlank() }
    },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        throw UnsupportedOperationException()
    },
    private val decideAgentToolConfirmationCall: suspend (
        session: NativeAuthSessionSnapshot,
        confirmationRef: String,
        decision: String,
        idempotencyKey: String,
    ) -> NativeAgentToolConfirmationDecisionResponse = { _, _, _, _ ->
        throw UnsupportedOperationException()
    },
    private val requestLlmCall: suspend (
        snapshot: NativeAuthSessionSnapshot,
        requestId: String,
        messages: List<AiLlmMessage>,
    ) -> String = { _, _, _ ->
        throw UnsupportedOperationException()
    },
    private val localConversationReader: (
        spaceId: String,
        defaultConversationId: String,
    ) -> AiChatConversationState? = { _, _ -> null },
    private val localConversationSaver: (AiChatConversationState) -> Unit = {},
    private val canonicalConversationReader: (spaceId: String) -> AiChatConversationState? = { null },
    private val canonicalConversationSaver: (AiChatConversationState) -> Unit = {},
    private val realtimeVoiceSessionStarter: ((
        conversation: AiChatConversationState,
        onEvent: (AiRealtimeVoiceEvent) -> Unit,
    ) -> AiRealtimeVoiceSession)? = null,
    private val textToSpeechSessionStarter: ((
        conversation: AiChatConversationState,
        onEvent: (AiRealtimeVoiceEvent) -> Unit,
    ) -> AiRealtimeVoiceSession)? = realtimeVoiceSessionStarter,
    private val platformVoiceRuntime: PlatformVoiceRuntime? = null,
    private val requestIdFactory: () -> String = { UUID.randomUUID().toString() },
) {
    // Runs inside the authenticated session even though the snapshot is unused, so a missing
    // session fails here too. It returns the stored canonical conversation, or a new empty one
    // that is not saved.
    suspend fun loadConversation(): AiChatConversationState = withAuthenticatedSession { _ ->
        val spaceId = resolveAiChatSpaceId()
        canonicalConversationReader(spaceId)
            ?: AiChatConversationState(
                spaceId = spaceId,
                conversationId = spaceId.defaultConversationId(),
                items = emptyList(),
            )
    }

    // Public entry point for text turns. The shared path keeps a single duplicate check and a
    // single save rule.
    suspend fun sendText(text: String, clientMessageId: String? = null): AiChatConversationState {
        return sendCanonicalTurn(text, clientMessageId)
    }

    // Nothing is saved until the LLM returns non-blank text. A failure at any step leaves the
    // stored conversation unchanged, so the caller can retry with the same clientMessageId.
    private suspend fun sendCanonicalTurn(text: String, clientMessageId: String? = null): AiChatConversationState {
        val normalizedText = text.trim()
        require(normalizedText.isNotEmpty()) { "Message text is required." }
        // A null or blank clientMessageId falls back to the factory. The default factory gives a
        // 36-character UUID string, which passes the length check below.
        val requestId = (clientMessageId?.trim()?.takeIf(String::isNotEmpty) ?: requestIdFactory().trim())
        require(requestId.isNotEmpty()) { "Client idempotency key is required." }
        // Counts code points rather than UTF-16 units, so a surrogate pair counts as one. For
        // example "abc" (3) is rejected, while a 36-character UUID is accepted.
        require(requestId.codePointCount(0, requestId.length) in 8..128) {
            "AI request_id must contain between 8 and 128 code points."
        }
        return withAuthenticatedSession { snapshot ->
            val spaceId = resolveAiChatSpaceId()
            // Re-reads the store on every call, so a turn always builds on the latest saved state
            // for the resolved space.
            val current = canonicalConversationReader(spaceId)
                ?: AiChatConversationState(
                    spaceId = spaceId,
                    conversationId = spaceId.defaultConversationId(),
                    items = emptyList(),
                )
            // A turn with the same request id was already stored; return it unchanged.
            if (current.items.any { it.clientMessageId == requestId }) return@withAuthenticatedSession current
            // The user id embeds the request id, e.g. "user-<requestId>". Only this message
            // carries clientMessageId, which is what the duplicate check above matches.
            val userMessage = AiChatMessage(
                id = "user-$requestId",
                role = "user",
                kind = "text",
                text = normalizedText,
                createdAt = Instant.now().toString(),
                clientMessageId = requestId,
            )
            // Keeps the new message plus at most 127 earlier ones. For example, 200 stored items
            // become items 74 to 200 plus the new message. Any role other than system, user or
            // assistant throws IllegalArgumentException before the network is called.
            val messages = (current.items + userMessage).takeLast(128).map { message ->
                require(message.role == "system" || message.role == "user" || message.role == "assistant") {
                    "AI conversation contains an unsupported message role."
                }
                AiLlmMessage.of(message.role, message.text)
            }
            // The LLM call runs inside withAuthenticatedSession, so it receives the session
            // snapshot that function supplies.
            val assistantText = requestLlmCall(snapshot, requestId, messages)
            // A blank reply throws, and the user message is not saved either.
            require(assistantText.isNotBlank()) { "AI response text is required." }
            // A blank stored conversation id is replaced by the derived default for this space.
            val conversationId = current.conversationId.takeIf(String::isNotBlank)
                ?: spaceId.defaultConversationId()
            // Any pending tool confirmation and operation are cleared once a turn completes. The
            // assistant id mirrors the user id, e.g. "assistant-<requestId>".
            val next = current.copy(
                conversationId = conversationId,
                items = current.items + userMessage + AiChatMessage(
                    id = "assistant-$requestId",
                    role = "assistant",
                    kind = "text",
                    text = assistantText,
                    createdAt = Instant.now().toString(),
                ),
                pendingConfirmation = null,
                operation = null,
            )
            // The save happens only after success, and it writes both new messages in one call.
            canonicalConversationSaver(next)
            next
        }
    }

    // Sends the decision through the injected call using the confirmation's own idempotency key,
    // so repeated decisions on the same confirmation reuse one key. The stored conversation is not
    // changed; clearPendingAgentToolConfirmation does that separately.
    suspend fun decideAgentToolConfirmation(
        confirmation: AiChatToolConfirmation,
        decision: String,
    ): NativeAgentToolConfirmationDecisionResponse {
        // Normalizes input, e.g. " Accept " becomes "accept". Anything other than accept or reject
        // throws IllegalArgumentException before any session work.
        val normalizedDecision = decision.trim().lowercase(Locale.ROOT)
        require(normalizedDecision == "accept" || normalizedDecision == "reject") {
            "decision must be accept or reject"
        }
        return withAuthenticatedSession { snapshot ->
            decideAgentToolConfirmationCall(
                snapshot,
                confirmation.confirmationRef,
                normalizedDecision,
                confirmation.idempotencyKey,
            )
        }
    }

    // Runs without an authenticated session and does nothing when no canonical conversation is
    // stored for the space.
    fun clearPendingAgentToolConfirmation(spaceId: String) {
        canonicalConversationReader(spaceId)
            ?.copy(pendingConfirmation = null)
            ?.let(canonicalConversationSaver)
    }

    // An empty draft fails with "Voice audio is required." Any other draft always throws the
    // PCM-stream error, so recorded audio never reaches the network here.
    suspend fun sendVoice(draft: LifeScreenVoiceDraft): AiChatConversationState {
        require(draft.bytes.isNotEmpty()) { "Voice audio is required." }
        throw IllegalArgumentException(
            "ai_voice_requires_pcm_stream: recorded m4a drafts cannot be sent to platform ASR; " +
                "use realtime PCM input",
        )
    }

    // True when either voice path is configured. startRealtimeVoiceSession prefers the platform
    // runtime.
    fun supportsRealtimeVoiceSession(): Boolean = realtimeVoiceSessionStarter != null
        || platformVoiceRuntime != null

    // The starting conversation comes from the canonical store, then the local store, then a new
    // empty state. This resolution runs synchronously and throws when the space cannot be
    // resolved.
    fun startRealtimeVoiceSession(
        onEvent: (AiRealtimeVoiceEvent) -> Unit,
    ): AiRealtimeVoiceSession {
        val spaceId = requireSynchronousAiChatSpaceId()
        val defaultConversationId = spaceId.defaultConversationId()
        val conversation = canonicalConversationReader(spaceId)
            ?: localConversationReader(spaceId, defaultConversationId)
            ?: AiChatConversationState(
                spaceId = spaceId,
                conversationId = defaultConversationId,
                items = emptyList(),
            )
        // With a platform runtime, each recognized message becomes a normal text turn with a
        // factory-generated request id. The spoken reply is the last non-user message with
        // non-blank text.
        platformVoiceRuntime?.let { runtime ->
            return PlatformAiRealtimeVoiceSession(
                initialConversation = conversation,
                gateway = runtime.gateway,
                audioSink = runtime.audioSink,
                turn = { message ->
                    val next = sendCanonicalTurn(message)
                    PlatformVoiceTurn(
                        conversation = next,
                        assistantText = next.items.lastOrNull { !it.isFromUser && it.text.isNotBlank() }?.text,
                    )
                },
                onEvent = onEvent,
            )
        }
        // Without a runtime, a missing starter throws IllegalStateException with the given code.
        return checkNotNull(realtimeVoiceSessionStarter) {
            "ai_realtime_voice_platform_starter_required"
        }(conversation, onEvent)
    }

    fun startTextToSpeechSession(
        onEvent: (AiRealtimeVoiceEvent) -> Unit,
    ): AiRealtimeVoiceSession {
        // The starter is checked before the space id is resolved, so a missing starter fails
        // first.
        val starter = checkNotNull(textToSpeechSessionStarter) {
            "ai_tts_voice_platform_starter_required"
        }
        val spaceId = requireSynchronousAiChatSpaceId()
        val defaultConversationId = spaceId.defaultConversationId()
        val conversation = canonicalConversationReader(spaceId)
            ?: localConversationReader(spaceId, defaultConversationId)
            ?: AiChatConversationState(
                spaceId = spaceId,
                conversationId = defaultConversationId,
                items = emptyList(),
            )
        return starter(conversation, onEvent)
    }

    // Trims the value; a null or blank relationship space throws IllegalStateException via
    // error().
    private fun requireCurrentRelationshipSpaceId(): String =
        relationshipSpaceIdReader()?.trim()?.takeIf(String::isNotEmpty)
            ?: error("聆伴关系会话暂时还缺少关系空间，请稍后再试。")

    // Chooses the relationship space when one is bound; otherwise it uses the personal space
    // derived from the session's account id.
    private fun resolveAiChatSpaceId(): String = if (relationshipBoundReader()) {
        requireCurrentRelationshipSpaceId()
    } else {
        personalPetSpaceId(requireCurrentAccountId())
    }

    // Same resolution as resolveAiChatSpaceId, used by the non-suspending voice starters.
    private fun requireSynchronousAiChatSpaceId(): String = if (relationshipBoundReader()) {
        requireCurrentRelationshipSpaceId()
    } else {
        personalPetSpaceId(requireCurrentAccountId())
    }

    // Throws when there is no session or the account id is blank after trimming.
    private fun requireCurrentAccountId(): String =
        currentSessionReader()?.accountId?.trim()?.takeIf(String::isNotEmpty)
            ?: error("聆伴私聊暂时还缺少账号会话，请重新登录后再试。")

    // Passes the injected reader, saver and refresh call to withSessionRefreshRetry, together with
    // the message for a missing session. Every network-backed method here runs through it.
    private suspend fun <T> withAuthenticatedSession(
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "请先登录后再和聆伴聊聊。",
        operation = operation,
    )

    companion object {
        // Reads the stored session once and passes it as the expected session for the scoped
        // binding.
        fun fromContext(context: Context): AiChatRepository {
            val appContext = context.applicationContext
            return fromContext(
                context = appContext,
                expectedSession = NativeAuthSessionStore(
                    sessionMirrorStore = SessionMirrorStore.fromContext(appContext),
                ).read(),
            )
        }

        fun fromContext(
            context: Context,
            expectedSession: NativeAuthSessionSnapshot?,
        ): AiChatRepository {
            // Relationship authority headers are only sent while a relationship is bound.
            fun relationshipHeaders(store: AppMirrorStore): Map<String, String> = store
                .read()
                .takeIf(AppMirrorSnapshot::relationshipBound)
                ?.requireRelationshipAuthorityHeaders()
                .orEmpty()

            val appContext = context.applicationContext
            // Read once, so apiUrl and apiAuthorityHost stay fixed for this repository. The voice
            // starters and the platform HTTP host read the provider again on each use.
            val runtimeConfig: RuntimeConfig = pelvaniaRuntimeConfigProvider().read()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val installationIdStore = InstallationIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(
                sessionMirrorStore = SessionMirrorStore.fromContext(appContext),
            )
            // Every session read and save in this wiring goes through this binding to
            // expectedSession, never directly through sessionStore.
            val scopedSessionStore = NativeAuthSessionScopeBinding(
                store = sessionStore,
                expectedSession = expectedSession,
            )
            val appMirrorStore = AppMirrorStore.fromContext(appContext)
            val conversationStore = AiChatConversationStore.fromContext(appContext)
            // The two starters differ only in their mode: realtime ASR here and text-to-speech
            // below.
            val realtimeVoiceSessionStarter = PlatformAiRealtimeVoiceSessionStarter(
                appContext,
                { pelvaniaRuntimeConfigProvider().read() },
                { scopedSessionStore.read() },
                { endpointIdStore.ensure() },
                { installationIdStore.ensure() },
                PlatformAiRealtimeVoiceSessionMode.REALTIME_ASR,
            )
            val textToSpeechSessionStarter = PlatformAiRealtimeVoiceSessionStarter(
                appContext,
                { pelvaniaRuntimeConfigProvider().read() },
                { scopedSessionStore.read() },
                { endpointIdStore.ensure() },
                { installationIdStore.ensure() },
                PlatformAiRealtimeVoiceSessionMode.TEXT_TO_SPEECH,
            )
            val nativeAuthApiClient = NativeAuthApiClient(
                { runtimeConfig.apiUrl },
                { runtimeConfig.apiAuthorityHost },
                { endpointIdStore.ensure() },
                debugCaPem = loadBundledDebugCaPem(appContext),
            )
            // The SDK config is built once with the installation id as it stands at construction.
            val platformSdkConfig: PlatformSdkConfig =
                PelvaniaProductPlatformConfig.build(runtimeConfig, installationIdStore.ensure())
            val platformHttpClient = PelvaniaPlatformHttpClient(
                { pelvaniaRuntimeConfigProvider().read().platformBffAuthorityHost },
                loadBundledDebugCaPem(appContext),
            )
            // Relationship headers are computed on each confirmation decision, so they follow the
            // current mirror state.
            return AiChatRepository(
                currentSessionReader = { scopedSessionStore.read() },
                sessionSaver = { scopedSessionStore.save(it) },
                relationshipBoundReader = { appMirrorStore.read().relationshipBound },
                currentSpaceIdReader = { appMirrorStore.read().activeSpaceId.orEmpty() },
                relationshipSpaceIdReader = { appMirrorStore.read().activeRelationshipSpaceIdOrNull() },
                refreshSessionCall = nativeAuthApiClient::refreshSession,
                decideAgentToolConfirmationCall = { session, confirmationRef, decision, idempotencyKey ->
                    nativeAuthApiClient.decideAgentToolConfirmation(
                        session,
                        confirmationRef,
                        decision,
                        idempotencyKey,
                        relationshipHeaders(appMirrorStore),
                    )
                },
                requestLlmCall = { session, requestId, messages ->
                    platformHttpClient.requestLlm(
                        platformSdkConfig,
                        session,
                        endpointIdStore.ensure(),
                        installationIdStore.ensure(),
                        requestId,
                        messages,
                    )
                },
                localConversationReader = conversationStore::read,
                localConversationSaver = conversationStore::save,
                canonicalConversationReader = conversationStore::readCanonicalPrivate,
                canonicalConversationSaver = conversationStore::saveCanonicalPrivate,
                realtimeVoiceSessionStarter = realtimeVoiceSessionStarter::start,
                textToSpeechSessionStarter = textToSpeechSessionStarter::start,
                platformVoiceRuntime = (appContext as? PlatformVoiceRuntimeOwner)?.platformVoiceRuntime(),
            )
        }

        // A missing asset yields null. Other IO failures propagate to the caller of fromContext.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { input ->
                    input.readBytes()
                }
            } catch (_: FileNotFoundException) {
                null
            }
    }
}
