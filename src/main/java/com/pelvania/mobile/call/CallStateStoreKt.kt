/*
 * Helpers over NativeCallState for the incoming-call action deadline, lifecycle and video checks,
 * and rewriting of the '+'-joined media mode string.
 */
@file:JvmName("CallStateStoreKt")

package com.pelvania.mobile.call

// Clamped so that adding the 60 s action window cannot overflow Long.
internal fun incomingCallActionDeadlineFrom(baseEpochMs: Long): Long =
    baseEpochMs.coerceAtMost(Long.MAX_VALUE - 60_000L) + 60_000L

/**
 * A deadline of 0 or less always counts as expired, and at exactly the deadline the action is
 * already expired.
 */
internal fun NativeCallState.isIncomingCallActionExpired(nowEpochMs: Long): Boolean =
    actionDeadlineEpochMs <= 0L || nowEpochMs >= actionDeadlineEpochMs

/**
 * A null state, or a status of IDLE or LEFT, is inactive.
 */
internal fun NativeCallState?.isCallLifecycleActive(): Boolean =
    this?.status in setOf(CallStatus.JOINED, CallStatus.CONNECTING, CallStatus.OUTGOING, CallStatus.INCOMING)

internal fun NativeCallState?.isVideoCallExperience(): Boolean =
    this != null && (cameraEnabled || isNativeCallVideoMediaMode(mediaMode))

/**
 * Substring match, so "VideoCall" counts as video.
 */
internal fun isNativeCallVideoMediaMode(mediaMode: String?): Boolean =
    mediaMode?.contains("video", ignoreCase = true) == true

/**
 * Puts video first, drops voice, and lowercases the rest while removing blanks and duplicates:
 * "Voice+Screen+screen" becomes "video+screen", and null becomes "video".
 */
internal fun promoteNativeCallMediaModeToVideo(mediaMode: String?): String {
    val modes = linkedSetOf("video")
    mediaMode
        ?.split('+')
        ?.forEach { mode ->
            val normalized = mode.trim().lowercase()
            if (normalized.isNotEmpty() && normalized != "voice") {
                modes.add(normalized)
            }
        }
    return modes.joinToString("+")
}

/**
 * The mirror of promotion: "video+Screen" becomes "voice+screen".
 */
internal fun demoteNativeCallMediaModeToVoice(mediaMode: String?): String {
    val modes = linkedSetOf("voice")
    mediaMode
        ?.split('+')
        ?.forEach { mode ->
            val normalized = mode.trim().lowercase()
            if (normalized.isNotEmpty() && normalized != "video") {
                modes.add(normalized)
            }
        }
    return modes.joinToString("+")
}
