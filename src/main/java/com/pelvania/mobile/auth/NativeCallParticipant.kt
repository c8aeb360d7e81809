/*
 * Call participant record whose fields all default to null, allowing partially known participants.
 */
package com.pelvania.mobile.auth

data class NativeCallParticipant(
    val accountId: String? = null,
    val endpointId: String? = null,
    val joinedAt: String? = null,
    val leftAt: String? = null,
    val mediaState: NativeCallParticipantMediaState? = null,
)
