/*
 * A wheel participant whose id, name and avatar URL may each be null.
 */
package com.pelvania.mobile.chat

data class ChatDecisionWheelParticipant(
    val accountId: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
)
