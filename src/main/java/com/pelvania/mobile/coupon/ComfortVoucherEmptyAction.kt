/*
 * A no-op action for handlers that must exist but do nothing.
 */
package com.pelvania.mobile.coupon

private val ComfortVoucherEmptyAction: () -> Unit = {}
