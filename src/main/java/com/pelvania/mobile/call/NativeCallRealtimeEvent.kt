/*
 * Holds one realtime call event as an immutable value: four required identifiers plus optional
 * fields for call acceptance and ending, co-reading cursor and control state, delivery targets,
 * timing and versioning.
 */
package com.pelvania.mobile.call

/**
 * Only eventId, topic, aggregateId and sessionId must be given; every other property defaults to
 * null, so an absent field reads as null rather than empty or zero. As a data class, equals,
 * hashCode and copy cover all properties, so two events sharing an eventId but differing elsewhere
 * are unequal.
 */
data class NativeCallRealtimeEvent(
    val eventId: String,
    val topic: String,
    val aggregateId: String,
    val sessionId: String,
    val callSessionId: String? = null,
    val coReadingSessionId: String? = null,
    val mediaMode: String? = null,
    val acceptedAt: String? = null,
    val startedAt: String? = null,
    val acceptedByEndpointId: String? = null,
    val handledByEndpointId: String? = null,
    val endedByAccountId: String? = null,
    val reason: String? = null,
    val coReadingAction: String? = null,
    val cursorLineIndex: Int? = null,
    val controlState: String? = null,
    val controlRevision: Int? = null,
    val scrollSpeed: Double? = null,
    val updatedAt: String? = null,
    val accountId: String? = null,
    val spaceId: String? = null,
    val actionNonce: String? = null,
    val targetEndpointIds: List<String>? = null,
    val occurredAt: String? = null,
    val callCreatedAtEpochMs: Long? = null,
    val actionDeadlineEpochMs: Long? = null,
    val canonicalVersion: Long? = null,
    val schemaVersion: Long? = null,
    val eventIdentity: String? = null,
    val aggregateIdentity: String? = null,
    val clearIdentity: String? = null,
    val privacyMode: String? = null,
    val notificationPolicy: String? = null,
    val cursorSegmentId: String? = null,
    val previewOffsetMs: Int? = null,
    val previewPlaybackState: String? = null,
    val serverObservedAtEpochMs: Long? = null,
    val coReadingMode: String? = null,
    val operatorAccountId: String? = null,
)
