/*
 * Result of a commit; all fields default, so an empty receipt is valid.
 */
package com.pelvania.mobile.agent

data class AgentActionCommitReceipt(
    val serverActionId: String? = null,
    val canonicalResourceId: String? = null,
    val canonicalMessageId: String? = null,
    val replayed: Boolean = false,
)
