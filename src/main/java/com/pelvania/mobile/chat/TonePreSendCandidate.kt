/*
 * Immutable value pairing a candidate's kind string with its text.
 */
package com.pelvania.mobile.chat

data class TonePreSendCandidate(
  val kind: String,
  val text: String,
)
