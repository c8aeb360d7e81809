package com.pelvania.mobile.companionprobe

import java.time.Instant

private fun CompanionProbeReflectionTimelineResponse.currentReplyCandidate(): CompanionProbeCandidate? =
    items
        .asSequence()
        .mapNotNull { it.candidate }
        .filter {
            it.candidateKind == CompanionProbeCandidateKind.REPLY &&
                it.status == CompanionProbeCandidateStatus.CURRENT
        }
        .lastOrNull()

/**
 * 5 * 60 * 1000 = 300,000 ms, or five minutes.
 */
private const val COMPANION_PROBE_SEND_RETRY_WINDOW_MS = 5 * 60 * 1000L

private const val COMPANION_PROBE_SEND_RETRY_BACKOFF_MS = 30_000L

/**
 * Returns null, not an exception, for text that is not an ISO-8601 instant.
 */
private fun String.toEpochMsOrNull(): Long? = runCatching { Instant.parse(trim()).toEpochMilli() }.getOrNull()

/**
 * Blank ids become null.
 */
private fun CompanionProbeRouteRequest.normalized(): CompanionProbeRouteRequest = copy(
    spaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() },
    threadId = threadId?.trim()?.takeIf { it.isNotEmpty() },
)
