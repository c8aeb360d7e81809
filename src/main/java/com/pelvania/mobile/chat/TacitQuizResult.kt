/*
 * Immutable value holding a single kind string, with generated equality and copy.
 */
package com.pelvania.mobile.chat

data class TacitQuizResult(
  val kind: String,
)
