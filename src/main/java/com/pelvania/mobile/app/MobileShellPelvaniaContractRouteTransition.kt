/*
 * Bundles a swipe-back scene transition with the contract route history it targets and a
 * transaction id. Init requires the id to be positive, so zero throws IllegalArgumentException.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

internal data class MobileShellPelvaniaContractRouteTransition(
  val transactionId: Long,
  val targetHistory: List<PelvaniaContractRoute>,
  val transition: SwipeBackSceneTransition,
) {
  init {
    require(transactionId > 0L) { "Navigation transaction id must be positive." }
  }
}
