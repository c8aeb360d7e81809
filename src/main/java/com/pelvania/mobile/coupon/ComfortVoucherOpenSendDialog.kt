/*
 * Zero-argument callback that asks the view model to open the send dialog.
 */
package com.pelvania.mobile.coupon

internal class ComfortVoucherOpenSendDialog(private val receiver: ComfortVoucherViewModel) : () -> Unit {
    override fun invoke() = receiver.openSendDialog()
}
