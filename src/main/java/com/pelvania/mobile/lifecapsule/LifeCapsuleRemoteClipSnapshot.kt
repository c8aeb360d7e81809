/*
 * Records what is known of a clip's remote copy; every field is nullable, so a snapshot can be
 * built from any subset of these values.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

data class LifeCapsuleRemoteClipSnapshot(
    val remoteClipId: String? = null,
    val mediaKey: String? = null,
    val ownerAccountId: String? = null,
    val signedUrl: String? = null,
    val expiresAt: String? = null,
    val capsuleDate: LocalDate? = null,
    val slotHour: Int? = null,
)
