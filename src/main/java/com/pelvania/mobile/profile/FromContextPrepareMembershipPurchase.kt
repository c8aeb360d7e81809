/*
 * Adapts the commerce repository's prepareMembershipPurchase into a suspend function of two
 * Strings.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommercePaymentPreparationSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceRepository

internal class FromContextPrepareMembershipPurchase(
    private val receiver: PelvaniaCommerceRepository,
) : suspend (String, String) -> PelvaniaCommercePaymentPreparationSnapshot {
    /**
     * Both strings pass through in the same order, and the call must run inside a coroutine.
     */
    override suspend fun invoke(p1: String, p2: String) = receiver.prepareMembershipPurchase(
        p1,
        p2,
    )
}
