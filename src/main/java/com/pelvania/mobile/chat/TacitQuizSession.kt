/*
 * Immutable snapshot of one quiz session, keyed by its id and tied to a space, thread, message and
 * place in a chain; timestamps stay unparsed strings.
 */
package com.pelvania.mobile.chat

/**
 * The question may be null; parentSessionId and targetAccountId default to null, so callers may
 * omit them.
 */
data class TacitQuizSession(
  val quizSessionId: String,
  val spaceId: String,
  val threadId: String,
  val messageId: String,
  val chainId: String,
  val chainPosition: Int,
  val question: TacitQuizQuestion?,
  val parentSessionId: String? = null,
  val targetAccountId: String? = null,
  val status: String,
  val contentAvailability: String,
  val answerCount: Int,
  val createdByAccountId: String,
  val originalAppendSequence: Long,
  val expiresAt: String,
  val lastActivityAt: String,
  val lastActivityActorAccountId: String,
  val activitySequence: Long,
  val stateVersion: Long,
  val createdAt: String,
)
