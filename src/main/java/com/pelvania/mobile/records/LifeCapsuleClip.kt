/*
 * Immutable value for one saved clip: ids, owner, capsule date, slot hour, media key, status and
 * timestamps.
 */
package com.pelvania.mobile.records

/**
 * Omitted optional fields default to null; caption defaults to empty with captionPresent still
 * true.
 */
data class LifeCapsuleClip(
  val id: String,
  val spaceId: String,
  val ownerAccountId: String,
  val ownerEndpointId: String? = null,
  val capsuleDate: String,
  val slotHour: Int,
  val mediaKey: String,
  val caption: String = "",
  val captionPresent: Boolean = true,
  val durationMs: Int? = null,
  val source: String? = null,
  val status: String,
  val lockedDailyWorkId: String? = null,
  val createdAt: String,
  val updatedAt: String,
  val confirmedAt: String? = null,
  val deletedAt: String? = null,
  val signedUrl: String? = null,
  val expiresAt: String? = null,
)
