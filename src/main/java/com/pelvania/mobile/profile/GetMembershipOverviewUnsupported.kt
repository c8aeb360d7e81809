/*
 * Takes no arguments and never yields an overview, because unsupported returns Nothing.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceMembershipOverviewSnapshot

private suspend fun getMembershipOverviewUnsupported(): PelvaniaCommerceMembershipOverviewSnapshot {
  unsupported("getMembershipOverview")
}
