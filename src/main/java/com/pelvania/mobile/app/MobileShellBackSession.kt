/*
 * Identifies a back session by target, generation and transaction id, and rejects ids below one.
 */
package com.pelvania.mobile.app

data class MobileShellBackSession(
  val target: MobileShellBackTarget,
  val generation: Long,
  val transactionId: Long,
) {
  init {
    require(transactionId > 0L) { "Back session transaction id must be positive." }
  }
}
