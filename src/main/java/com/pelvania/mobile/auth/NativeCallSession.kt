/*
 * Holds one call session as an immutable value: ids, media mode, status, RTC room and
 * participants, with optional fields defaulting to null or empty lists.
 */
package com.pelvania.mobile.auth

/**
 * Timestamps stay plain strings with no parsing, and data-class equality compares every field,
 * both lists included.
 */
data class NativeCallSession(
    val id: String,
    val spaceId: String,
    val initiatorAccountId: String,
    val mediaMode: String,
    val status: String,
    val rtcRoomId: String,
    val rtcContext: NativeRtcContext? = null,
    val activitySessionId: String? = null,
    val ringTargets: List<String> = emptyList(),
    val participants: List<NativeCallParticipant> = emptyList(),
    val handledByEndpointId: String? = null,
    val startedAt: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val endedAt: String? = null
)
