package com.pelvania.mobile.commerce

/**
 * The membership overview (catalog, subscription and wallet), as getMembershipOverview returns it.
 */
typealias PelvaniaCommerceMembershipOverviewSnapshot = PelvaniaCommerceOverview
