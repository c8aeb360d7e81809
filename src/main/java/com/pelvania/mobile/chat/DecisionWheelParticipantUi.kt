/*
 * Participant display record where only the label is required; account id and avatar URL may be
 * null.
 */
package com.pelvania.mobile.chat

data class DecisionWheelParticipantUi(
    val accountId: String?,
    val label: String,
    val avatarUrl: String?,
)
