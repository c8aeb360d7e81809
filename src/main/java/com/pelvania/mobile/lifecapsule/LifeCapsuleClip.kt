/*
 * Immutable record of one video clip: poster, length, caption and place, plus optional local or
 * remote media references.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

/**
 * Equality compares every field, so two clips with one id can differ.
 */
data class LifeCapsuleClip(
    val id: String,
    val memberId: String,
    val memberName: String,
    val postedAtLabel: String,
    val capturedOnDate: LocalDate? = null,
    val durationSeconds: Int,
    val caption: String,
    val locationLabel: String,
    val tone: String,
    val videoUriString: String? = null,
    val remoteClipId: String? = null,
    val remoteMediaKey: String? = null,
    val remoteOwnerAccountId: String? = null,
    val remoteSignedUrl: String? = null,
    val remoteSignedUrlExpiresAt: String? = null,
    val slotHour: Int? = null
)
