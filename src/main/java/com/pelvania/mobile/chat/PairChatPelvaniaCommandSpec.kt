/*
 * Pairs a skill code with a visibility for one command.
 */
package com.pelvania.mobile.chat

data class PairChatPelvaniaCommandSpec(
  val skillCode: String,
  val visibility: String,
)
