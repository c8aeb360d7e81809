/*
 * Supplies navigation transaction IDs by delegating each call to
 * nextMobileNavigationTransactionId.
 */
package com.pelvania.mobile.swipeback

import com.pelvania.mobile.app.nextMobileNavigationTransactionId

internal object NextTransactionIdProvider : () -> Long {
    override fun invoke(): Long = nextMobileNavigationTransactionId()
}
