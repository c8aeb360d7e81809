package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.auth.NativeRtcContext
import java.net.URL
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeCallRepository(
    private val joinCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val joinRtc: suspend (NativeRtcJoinRequest) -> NativeRtcJoinResult,
    private val rtcContextRetryAttempts: Int,
    private val rtcContextRetryDelayMs: Long,
) {
    private val rtcLifecycleMutex = Mutex()

    // Re-joins the call until the server hands out an RTC context or the attempts run out.
    private suspend fun resolveRtcReadySession(
        session: NativeAuthSessionSnapshot,
        initialSession: NativeCallSession,
        fallbackCallSessionId: String,
    ): NativeCallSession {
        var nextSession = initialSession
        if (nextSession.rtcContext != null) {
            return nextSession
        }

        // At least one re-join always runs, even when the attempt count is zero or negative. The
        // delay runs only between attempts, never before the first.
        repeat(rtcContextRetryAttempts.coerceAtLeast(1)) { attemptIndex ->
            val callSessionId = nextSession.id.trim().ifEmpty { fallbackCallSessionId }
            if (attemptIndex > 0 && rtcContextRetryDelayMs > 0L) {
                delay(rtcContextRetryDelayMs)
            }
            nextSession = joinCall(session, callSessionId)
            if (nextSession.rtcContext != null) {
                return nextSession
            }
        }

        // This may still lack an RTC context. requireRtcContext turns that into an error.
        return nextSession
    }

    private fun requireRtcContext(
        callSession: NativeCallSession,
    ): NativeRtcContext {
        return callSession.rtcContext
            ?: throw IllegalStateException("通话房间还没准备好，请稍后再试。")
    }

    private fun parseIsoEpochMs(value: String): Long? {
        val normalized = value.trim().takeIf { it.isNotEmpty() } ?: return null
        // Unparsable or blank input yields null rather than throwing.
        return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
    }

    private fun isBenignTerminalConflict(error: Throwable): Boolean {
        val apiException = error as? NativeAuthApiException ?: return false
        // Only a 409 whose trimmed, lower-cased message contains one of these phrases counts as
        // benign. Any other error or status is not.
        if (apiException.statusCode != 409) {
            return false
        }

        val normalizedMessage = apiException.message?.trim()?.lowercase().orEmpty()
        return normalizedMessage.contains("call session is not leaveable") ||
            normalizedMessage.contains("call session is no longer ringing") ||
            normalizedMessage.contains("endpoint is not an active participant in this call")
    }

    private suspend fun joinRtcOrThrow(
        request: NativeRtcJoinRequest,
    ) {
        // Serialises RTC joins so two joins never overlap.
        rtcLifecycleMutex.withLock {
            try {
                joinRtc(request)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw IllegalStateException(
                    buildRtcJoinFailureMessage(request.serverUrl, error),
                    error,
                )
            }
        }
    }

    private fun buildRtcJoinFailureMessage(
        serverUrl: String,
        error: Throwable,
    ): String {
        val target = describeNetworkTarget(serverUrl)
        val detail = error.message?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            target != null && detail != null ->
                "Call RTC server is unavailable ($target). $detail"
            target != null ->
                "Call RTC server is unavailable ($target)."
            detail != null ->
                "Call RTC join failed. $detail"
            else ->
                "Call RTC join failed."
        }
    }

    private fun describeNetworkTarget(url: String): String? {
        val normalized = url.trim().ifEmpty { return null }
        val parsed = runCatching { URL(normalized) }.getOrNull() ?: return null
        val host = parsed.host.trim().ifEmpty { return null }
        // A URL without an explicit port reports -1, so the scheme default is used. An https URL
        // with no port yields "host:443".
        val port = if (parsed.port >= 0) parsed.port else parsed.defaultPort
        return if (port > 0) {
            "$host:$port"
        } else {
            host
        }
    }

    private fun defaultSpeakerEnabled(mediaMode: String): Boolean {
        return true
    }

    private data class IncomingLifecycleOperation(
        val generation: Long,
        val currentState: NativeCallState,
    )

    private data class JoinLifecycleOperation(
        val generation: Long,
        val currentState: NativeCallState,
        val expectedSpaceId: String,
    )

    private data class ServerCreatedInviteOperation(
        val generation: Long,
        val currentState: NativeCallState?,
    )
}
