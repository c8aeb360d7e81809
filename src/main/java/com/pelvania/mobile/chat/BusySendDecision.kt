package com.pelvania.mobile.chat

/** 忙态发送决策。 */
data class BusySendDecision(
    val decisionId: String,
    val busyStatusId: String,
    val threadId: String,
    val status: String,
    val candidate: BusyMessageCandidate?,
    val deadlineAt: String,
    val allowedActions: List<String>,
    val createdAt: String,
    val resolvedAt: String?
)
