/*
 * Snapshot of optional auth and call session JSON plus epoch-millisecond timestamps, all
 * defaulting to null or zero.
 */
package com.pelvania.mobile.session

data class SessionMirror(
    val authSessionJson: String? = null,
    val callSessionJson: String? = null,
    val authUpdatedAtEpochMs: Long = 0L,
    val authLastOpenedAtEpochMs: Long = 0L,
    val callUpdatedAtEpochMs: Long = 0L,
    val updatedAtEpochMs: Long = 0L,
)
