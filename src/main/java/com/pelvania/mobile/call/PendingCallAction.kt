/*
 * Describes a recorded call action with the identifiers, version and deadline that scope it.
 */
package com.pelvania.mobile.call

data class PendingCallAction(
    val action: String,
    val callSessionId: String? = null,
    val recordedAtEpochMs: Long = 0L,
    val accountId: String? = null,
    val spaceId: String? = null,
    val actionNonce: String? = null,
    val canonicalVersion: Long = 0L,
    val actionDeadlineEpochMs: Long = 0L,
    val authSessionId: String? = null,
) {
    /**
     * A zero or negative deadline counts as already expired.
     */
    fun isExpired(nowEpochMs: Long): Boolean = actionDeadlineEpochMs <= 0L || nowEpochMs >= actionDeadlineEpochMs
}
