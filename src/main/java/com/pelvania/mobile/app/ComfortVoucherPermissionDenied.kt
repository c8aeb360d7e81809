/*
 * Adapts a denied call permission into a no-argument Boolean callback that passes the captured
 * call start to markCallPermissionDenied and returns its result.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.coupon.ComfortVoucherCallStart
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator

internal class ComfortVoucherPermissionDenied(
    private val coordinator: ComfortVoucherResponseCoordinator,
    private val callStart: ComfortVoucherCallStart,
) : () -> Boolean {
    override fun invoke(): Boolean = coordinator.markCallPermissionDenied(callStart)
}
