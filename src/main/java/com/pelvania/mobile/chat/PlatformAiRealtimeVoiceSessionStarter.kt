/*
 * Builds the voice session that the AI chat starts for a conversation, wiring a grant-backed
 * session to a transport factory, a PCM audio player and a random-UUID request-id source. The
 * transport is built by a factory that receives the current native session. The config, host and
 * token are therefore taken at the moment a transport is needed, not when the starter is
 * constructed. The mode and event callback pass straight through.
 */
package com.pelvania.mobile.chat

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.runtime.PelvaniaProductPlatformConfig
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.core.OkHttpPlatformWebSocketClient
import java.util.UUID

/**
 * Starts grant-backed platform voice sessions (realtime ASR or text to speech) for the AI chat.
 * Each session reads the runtime config, the native session and the installation id when it
 * asks for a grant.
 */
internal class PlatformAiRealtimeVoiceSessionStarter(
    private val context: Context,
    private val runtimeConfigReader: () -> RuntimeConfig,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val endpointIdReader: () -> String,
    private val installationIdReader: () -> String,
    private val sessionMode: PlatformAiRealtimeVoiceSessionMode,
) : AiRealtimeVoiceSessionStarter {
    /**
     * Each call returns a new session with its own audio player built on the application context.
     * Within one factory call, the same runtimeConfig snapshot supplies both the product config
     * and the HTTP client's authority host, so the two cannot disagree. The access token comes
     * from the session handed to the factory.
     */
    override fun start(
        conversation: AiChatConversationState,
        onEvent: (AiRealtimeVoiceEvent) -> Unit,
    ): AiRealtimeVoiceSession = GrantBackedPlatformAiRealtimeVoiceSession(
        conversation = conversation,
        currentSessionReader = currentSessionReader,
        clientFactory = { session ->
            val runtimeConfig = runtimeConfigReader()
            NativeSessionAiRealtimeTransport(
                config = PelvaniaProductPlatformConfig.build(runtimeConfig, installationIdReader()),
                accessToken = session.accessToken,
                http = PelvaniaPlatformHttpClient({ runtimeConfig.platformBffAuthorityHost }),
                sockets = OkHttpPlatformWebSocketClient(),
            )
        },
        audioPlayer = PlatformPcmAudioPlayer(context.applicationContext),
        sessionMode = sessionMode,
        requestIdFactory = { UUID.randomUUID().toString() },
        onEvent = onEvent,
    )
}
