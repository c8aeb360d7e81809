/*
 * Immutable pair of an intent id and a client message id.
 */
package com.pelvania.mobile.chat

data class TonePreSendAttempt(
  val intentId: String,
  val clientMessageId: String,
)
