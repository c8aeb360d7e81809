/*
 * Declares the commerce operations a backend provides. Only overview and wallet must be
 * implemented; order lookup, membership purchase preparation, subscription cancellation and wallet
 * history default to throwing UnsupportedOperationException, so callers can use them only on
 * implementations that override them.
 */
package com.pelvania.mobile.commerce

interface PelvaniaCommerceGateway {
    fun overview(countryRegion: String): PelvaniaCommerceOverview
    fun wallet(): PelvaniaCommerceWalletSnapshot
    fun order(orderId: String): PelvaniaCommerceOrderSnapshot =
        throw UnsupportedOperationException("PelvaniaCommerceGateway missing dependency for order")

    fun prepareMembershipPurchase(
        skuId: String,
        channel: String,
        idempotencyKeyStem: String
    ): PelvaniaCommercePaymentPreparationSnapshot =
        throw UnsupportedOperationException("PelvaniaCommerceGateway missing dependency for prepareMembershipPurchase")

    fun cancelSubscription(
        reason: String,
        idempotencyKeyStem: String
    ): PelvaniaCommerceSubscriptionSnapshot =
        throw UnsupportedOperationException("PelvaniaCommerceGateway missing dependency for cancelSubscription")

    /**
     * pageToken is nullable, and the interface sets no bounds on pageSize, so paging rules are
     * left to each implementation.
     */
    fun walletHistory(
        historyType: String,
        pageSize: Int,
        pageToken: String?
    ): PelvaniaCommerceWalletHistoryPageSnapshot =
        throw UnsupportedOperationException("PelvaniaCommerceGateway missing dependency for walletHistory")
}
