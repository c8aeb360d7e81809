/*
 * Holds one pair-chat card built for a command: its skill and visibility, display text, message
 * and thread ids, runtime status, tool audit ids and confirmation state.
 */
package com.pelvania.mobile.chat

data class PairChatPelvaniaCard(
  val command: PairChatPelvaniaCommand,
  val skillCode: String,
  val responseType: String,
  val visibility: String,
  val cardType: String? = null,
  val title: String? = null,
  val body: String? = null,
  val text: String? = null,
  val messageId: String? = null,
  val threadId: String? = null,
  val replayState: String? = null,
  val runtimeStatus: String? = null,
  val operationRetryable: Boolean? = null,
  val operationUpdatedAt: String? = null,
  val toolAuditIds: List<String> = emptyList(),
  val confirmationRef: String? = null,
  val confirmationPolicy: String? = null,
  val confirmationDeadlineAt: String? = null,
  val confirmationStatus: String? = null,
  val safeActionProjection: String? = null,
  val confirmationDecisionIdempotencyKey: String? = null,
) {
  /**
   * True only when messageId and threadId both hold non-blank text; null or whitespace in either
   * makes it false.
   */
  val hasCanonicalMessage: Boolean
    get() = !messageId.isNullOrBlank() && !threadId.isNullOrBlank()
}
