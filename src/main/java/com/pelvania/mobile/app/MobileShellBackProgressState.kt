/*
 * Holds one back-progress update that the bridge's dispatch passes to consumers.
 */
package com.pelvania.mobile.app

internal data class MobileShellBackProgressState(
  val progress: Float? = null,
  val finishToken: Long = 0L,
  val completed: Boolean = false,
  val transactionId: Long? = null,
)
