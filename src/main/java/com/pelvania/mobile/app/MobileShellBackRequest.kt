/*
 * Pairs a back request's sequence number with its transition reason.
 */
package com.pelvania.mobile.app

internal data class MobileShellBackRequest(
  val sequence: Int,
  val reason: MobileShellTransitionReason,
)
