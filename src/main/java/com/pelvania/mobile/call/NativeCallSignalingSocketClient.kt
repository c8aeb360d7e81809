/*
 * Keeps an authenticated signaling WebSocket for calls, reconnecting from a coroutine loop after a
 * backoff that a nudge can cut short. start launches the loop. Each connectOnce pass snapshots
 * session, URL and authority host under a new generation number, then suspends until the socket
 * closes, fails or is cancelled. Incoming text goes either to the decision-wheel animation
 * callback or, parsed as a call realtime event, to onEvent. A generation counter guarded by
 * connectionLock lets stop, nudge and finish retire a connection so that its late callbacks are
 * ignored.
 */
package com.pelvania.mobile.call

import android.util.Log
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.DecisionWheelAnimationPointer
import com.pelvania.mobile.chat.parseDecisionWheelAnimationSocketPointer
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import java.net.URL
import okhttp3.OkHttpClient

/**
 * Providers are read on every pass and again on every callback, so session, URL or host changes
 * take effect without rebuilding this client.
 */
class NativeCallSignalingSocketClient internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val wsUrlProvider: () -> String,
    private val authorityHostProvider: () -> String = { "" },
    private val debugCaPem: ByteArray? = null,
    private val onEvent: suspend (NativeCallRealtimeEvent, NativeAuthSessionSnapshot) -> Unit = { _, _ -> },
    private val onDecisionWheelAnimation: suspend (DecisionWheelAnimationPointer) -> Unit = {},
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // SupervisorJob keeps one failed callback coroutine from cancelling the loop or other
    // callbacks.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Conflated, so many nudges during one wait collapse into a single wake-up and trySend never
    // suspends.
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    // Guards generation, activeSocket and activeConnectionContext, which the loop and OkHttp
    // listener threads both touch.
    private val connectionLock = Any()
    private var socketLoopJob: Job? = null
    // Published only while its generation is still current, so that stop or invalidation can close
    // it.
    private var activeSocket: WebSocket? = null
    private var activeConnectionContext: ConnectionContext? = null

    // Bumped whenever the current connection is replaced or dropped; callbacks from older generations are ignored.
    private var connectionGeneration: Long = 0L

    // A no-op while a loop is running. The first pass connects at once, and later passes wait for
    // the returned delay or a wake signal, whichever comes first.
    fun start() {
        if (socketLoopJob?.isActive == true) return
        socketLoopJob = scope.launch {
            var delayMs = 0L
            while (isActive) {
                if (delayMs > 0) {
                    // A nudge cuts the wait short; e.g. after a failure the loop waits 1.5 s
                    // unless woken.
                    select<Unit> {
                        wakeChannel.onReceive { }
                        onTimeout(delayMs) { }
                    }
                }
                // connectOnce suspends for one connection's whole life and returns the wait before
                // the next attempt.
                delayMs = connectOnce()
            }
        }
    }

    // Cancelling the loop cancels the suspended connectOnce. Bumping the generation makes any
    // callback still in flight see its connection as stale.
    fun stop() {
        val loopToCancel = socketLoopJob
        socketLoopJob = null
        loopToCancel?.cancel()
        wakeChannel.trySend(Unit)
        val socketToClose = synchronized(connectionLock) {
            connectionGeneration += 1L
            activeConnectionContext = null
            activeSocket.also { activeSocket = null }
        }
        // A normal close (1000) followed by cancel releases the socket even if the close handshake
        // never completes.
        runCatching { socketToClose?.close(1000, "stopped") }
        runCatching { socketToClose?.cancel() }
    }

    // Retires the current connection if session, URL or host no longer match, then wakes the loop
    // to skip the remaining backoff.
    fun nudge() {
        invalidateStaleConnection()
        wakeChannel.trySend(Unit)
    }

    // With no session or a blank URL it returns at once, so the loop polls every 4 s until both
    // exist.
    private suspend fun connectOnce(): Long {
        val session = currentSessionReader() ?: return IDLE_BACKOFF_MS
        val wsUrl = wsUrlProvider().trim()
        if (wsUrl.isEmpty()) return IDLE_BACKOFF_MS
        val authorityHost = authorityHostProvider().trim()
        // A fresh generation makes callbacks from any earlier connection stale before this one
        // starts.
        val connectionContext = synchronized(connectionLock) {
            connectionGeneration += 1L
            ConnectionContext(
                generation = connectionGeneration,
                session = session,
                wsUrl = wsUrl,
                authorityHost = authorityHost,
            ).also { activeConnectionContext = it }
        }

        return suspendCancellableCoroutine { continuation ->
            val client = buildNativeCallSignalingOkHttpClient(
                wsUrl = wsUrl,
                authorityHost = authorityHost,
                debugCaPem = debugCaPem,
            )
            val request = Request.Builder()
                .url(wsUrl)
                .header("Authorization", "Bearer ${session.accessToken}")
                .build()

            // settled is only touched under connectionLock, so finish runs once even when close,
            // failure and cancellation race.
            var settled = false
            fun finish(delayMs: Long) {
                val shouldFinish = synchronized(connectionLock) {
                    if (settled) {
                        return@synchronized false
                    }
                    settled = true
                    // Shared state is cleared only if no newer connection has replaced this one.
                    if (connectionContext.generation == connectionGeneration) {
                        connectionGeneration += 1L
                        activeConnectionContext = null
                        activeSocket = null
                    }
                    true
                }
                if (!shouldFinish) return
                // Each connection builds its own OkHttpClient, so its pool and dispatcher threads
                // are released here.
                runCatching { client.connectionPool.evictAll() }
                runCatching { client.dispatcher.executorService.shutdown() }
                // The resumed value becomes the loop's next delay; after cancellation nothing is
                // resumed.
                if (continuation.isActive) continuation.resume(delayMs)
            }

            val webSocket = client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A socket that opens after being superseded is closed instead of
                        // published.
                        if (!isConnectionCurrent(connectionContext)) {
                            runCatching { webSocket.close(1000, "stale connection") }
                            runCatching { webSocket.cancel() }
                            return
                        }
                        // Re-checked under the lock because the generation can change after the
                        // check above.
                        synchronized(connectionLock) {
                            if (connectionContext.generation == connectionGeneration) {
                                activeSocket = webSocket
                            }
                        }
                        Log.d(TAG, "connected code=${response.code} url=$wsUrl")
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Text is tried first as a decision-wheel pointer; only otherwise is it
                        // parsed as a call event, and unparseable text is dropped.
                        if (!isConnectionCurrent(connectionContext)) return
                        parseDecisionWheelAnimationSocketPointer(text)?.let { pointer ->
                            scope.launch {
                                if (!isConnectionCurrent(connectionContext)) {
                                    return@launch
                                }
                                runCatching { onDecisionWheelAnimation(pointer) }
                                    .onFailure {
                                        Log.e(TAG, "decision wheel animation callback failed", it)
                                    }
                            }
                            return
                        }
                        val event = parseNativeCallRealtimeSocketEvent(text) ?: return
                        scope.launch {
                            if (!isConnectionCurrent(connectionContext)) {
                                return@launch
                            }
                            // Cancellation is rethrown; any other callback error is only logged
                            // and the socket stays open.
                            try {
                                onEvent(event, connectionContext.session)
                            } catch (cancellation: CancellationException) {
                                throw cancellation
                            } catch (error: Throwable) {
                                Log.e(TAG, "call signaling event callback failed topic=${event.topic}", error)
                            }
                        }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        Log.d(TAG, "closing code=$code reason=$reason")
                        // Answering with the same code completes the close handshake so onClosed
                        // follows.
                        webSocket.close(code, reason)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        Log.d(TAG, "closed code=$code reason=$reason")
                        // Both a clean close and a failure reconnect after 1.5 s.
                        finish(RECONNECT_BACKOFF_MS)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        Log.e(TAG, "connection failed code=${response?.code} url=$wsUrl", t)
                        finish(RECONNECT_BACKOFF_MS)
                    }
                },
            )
            // The generation may move on while newWebSocket runs; a superseded socket is
            // cancelled, otherwise it is published for stop to close.
            if (!isConnectionCurrent(connectionContext)) {
                runCatching { webSocket.cancel() }
            } else {
                synchronized(connectionLock) {
                    if (connectionContext.generation == connectionGeneration) {
                        activeSocket = webSocket
                    }
                }
            }
            // Loop cancellation cancels the socket and settles shared state without resuming the
            // already-cancelled continuation.
            continuation.invokeOnCancellation {
                runCatching { webSocket.cancel() }
                finish(IDLE_BACKOFF_MS)
            }
        }
    }

    // Current only if the generation is still the latest and fresh, trimmed session, URL and host
    // equal the snapshot; a provider that throws means not current.
    private fun isConnectionCurrent(context: ConnectionContext): Boolean {
        if (synchronized(connectionLock) { context.generation == connectionGeneration }.not()) return false
        val currentSession = runCatching { currentSessionReader() }.getOrNull() ?: return false
        if (!currentSession.matchesConnectionSession(context.session)) return false
        if (!runCatching { wsUrlProvider().trim() == context.wsUrl }.getOrDefault(false)) return false
        return runCatching { authorityHostProvider().trim() == context.authorityHost }.getOrDefault(false)
    }

    // If the held connection no longer matches, it is retired only when no newer one has replaced
    // it, and its socket is closed outside the lock.
    private fun invalidateStaleConnection() {
        val context = synchronized(connectionLock) { activeConnectionContext } ?: return
        if (isConnectionCurrent(context)) return
        val socketToClose = synchronized(connectionLock) {
            if (activeConnectionContext?.generation != context.generation) return@synchronized null
            connectionGeneration += 1L
            activeConnectionContext = null
            activeSocket.also { activeSocket = null }
        }
        runCatching { socketToClose?.close(1000, "session changed") }
        runCatching { socketToClose?.cancel() }
    }

    // Values one connection was opened with, compared against live values to detect staleness.
    private data class ConnectionContext(
        val generation: Long,
        val session: NativeAuthSessionSnapshot,
        val wsUrl: String,
        val authorityHost: String,
    )

    companion object {
        private const val IDLE_BACKOFF_MS = 4_000L
        private const val RECONNECT_BACKOFF_MS = 1_500L
        private const val TAG = "CallSignalingSocket"
    }
}

/**
 * A changed access token also counts as a different session, so a connection opened with an older
 * token is stale.
 */
fun NativeAuthSessionSnapshot.matchesConnectionSession(captured: NativeAuthSessionSnapshot): Boolean =
    matchesCallAuthSessionBoundary(captured) &&
        accessToken == captured.accessToken

fun buildNativeCallSignalingOkHttpClient(
    wsUrl: String,
    authorityHost: String,
    debugCaPem: ByteArray?,
): OkHttpClient {
    // An unparseable URL falls back to a plain client that retries on connection failure.
    val tlsCompatUrl = resolveWebSocketCompatibleUrl(wsUrl)
        ?: return OkHttpClient.Builder().retryOnConnectionFailure(true).build()
    // The override's host header value, when present, is also passed as the Host header override.
    val authorityOverride = buildTlsAuthorityOverride(tlsCompatUrl, authorityHost)
    return buildTlsCompatOkHttpClient(
        url = tlsCompatUrl,
        authorityOverride = authorityOverride,
        debugCaPem = debugCaPem,
        hostHeaderOverride = authorityOverride?.hostHeaderValue,
    )
}

/**
 * Returns null for blank or unparseable input.
 */
fun resolveWebSocketCompatibleUrl(wsUrl: String): URL? {
    val normalized = wsUrl.trim()
    if (normalized.isEmpty()) {
        return null
    }
    // ws/wss 换成 http/https，以便用 java.net.URL 解析
    val httpLikeUrl =
        when {
            normalized.startsWith("wss://", ignoreCase = true) -> "https://${normalized.substring(6)}"
            normalized.startsWith("ws://", ignoreCase = true) -> "http://${normalized.substring(5)}"
            else -> normalized
        }
    return runCatching { URL(httpLikeUrl) }.getOrNull()
}
