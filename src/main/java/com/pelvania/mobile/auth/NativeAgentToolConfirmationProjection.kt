/*
 * Describes one tool confirmation: its action and policy strings, status, the accounts required
 * and accepted, its deadline and, once set, when and by whom it was decided.
 */
package com.pelvania.mobile.auth

data class NativeAgentToolConfirmationProjection(
  val confirmationRef: String,
  val safeActionProjection: String,
  val confirmationPolicy: String,
  val status: String,
  val relationshipSpaceId: String? = null,
  val threadId: String? = null,
  val originatingActorAccountId: String,
  val requiredActorAccountIds: List<String>,
  val acceptedActorAccountIds: List<String>,
  val deadlineAt: String,
  val decidedAt: String? = null,
  val decisionActorAccountId: String? = null
) {
  /**
   * Compares against the exact lowercase "pending"; any other value, including "Pending", gives
   * false.
   */
  fun isPending(): Boolean = status == "pending"
}
