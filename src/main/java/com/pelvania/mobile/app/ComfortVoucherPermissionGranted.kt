/*
 * Adapts a granted call permission into a no-argument Boolean callback that hands only the call
 * start's lease to markCallStarted and returns its result.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.coupon.ComfortVoucherCallStart
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator

internal class ComfortVoucherPermissionGranted(
    private val coordinator: ComfortVoucherResponseCoordinator,
    private val callStart: ComfortVoucherCallStart,
) : () -> Boolean {
    override fun invoke(): Boolean = coordinator.markCallStarted(callStart.lease)
}
