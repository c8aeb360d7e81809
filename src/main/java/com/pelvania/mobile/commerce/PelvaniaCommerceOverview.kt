/*
 * Groups the product list, subscription and wallet snapshots with a sync time in epoch
 * milliseconds.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceOverview(
    val products: List<PelvaniaCommerceProduct>,
    val subscription: PelvaniaCommerceSubscriptionSnapshot,
    val wallet: PelvaniaCommerceWalletSnapshot,
    val syncedAtEpochMs: Long
)
