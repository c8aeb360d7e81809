/*
 * Holds one queued outbox request: the operation plus whichever fields it needs, with unset ones
 * left null, empty or three seconds.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleOutboxPayload(
    val operation: LifeCapsuleOutboxOperation,
    val localVideoUriString: String? = null,
    val targetLogIds: List<String> = emptyList(),
    val targetDate: String? = null,
    val slotHour: Int? = null,
    val durationSeconds: Int = 3,
    val remoteClipId: String? = null,
)
