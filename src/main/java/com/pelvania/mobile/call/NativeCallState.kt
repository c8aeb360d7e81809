/*
 * Holds one immutable snapshot of a native call. Every field has a default, so an empty
 * constructor gives an idle call with the microphone on, the camera and speaker off, null
 * identifiers, and every timestamp, deadline and version at zero.
 */
package com.pelvania.mobile.call

data class NativeCallState(
    val callSessionId: String? = null,
    val coReadingSessionId: String? = null,
    val mediaMode: String? = null,
    val status: String = "idle",
    val microphoneEnabled: Boolean = true,
    val cameraEnabled: Boolean = false,
    val speakerEnabled: Boolean = false,
    val updatedAtEpochMs: Long = 0,
    val incomingPresentedAtEpochMs: Long = 0L,
    val joinedAtEpochMs: Long = 0L,
    val counterpartConnectedAtEpochMs: Long = 0L,
    val accountId: String? = null,
    val spaceId: String? = null,
    val authSessionId: String? = null,
    val nativeCallAttemptId: String? = null,
    val privacyMode: String? = null,
    val notificationPolicy: String? = null,
    val actionNonce: String? = null,
    val canonicalVersion: Long = 0L,
    val actionDeadlineEpochMs: Long = 0L,
    val authScopeFingerprint: String? = null,
)
