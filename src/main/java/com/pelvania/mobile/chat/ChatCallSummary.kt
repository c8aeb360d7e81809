/*
 * Holds one call session's summary: media mode and outcome as strings, plus optional times,
 * duration in seconds, account ids, co-reading session and scene, all defaulting to null.
 */
package com.pelvania.mobile.chat

data class ChatCallSummary(
    val callSessionId: String,
    val mediaMode: String,
    val outcome: String,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val durationSec: Int? = null,
    val endedByAccountId: String? = null,
    val initiatorAccountId: String? = null,
    val coReadingSessionId: String? = null,
    val callScene: String? = null,
)
