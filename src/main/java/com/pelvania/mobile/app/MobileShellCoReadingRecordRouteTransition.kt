/*
 * Bundles a swipe-back scene transition with a target history whose entries may be null.
 * Construction throws IllegalArgumentException when the transaction id is zero or negative.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

internal data class MobileShellCoReadingRecordRouteTransition(
  val transactionId: Long,
  val targetHistory: List<String?>,
  val transition: SwipeBackSceneTransition,
) {
  init {
    require(transactionId > 0L) { "Navigation transaction id must be positive." }
  }
}
