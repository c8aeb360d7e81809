/*
 * Zero-argument callback that asks the view model to open the history dialog.
 */
package com.pelvania.mobile.coupon

internal class ComfortVoucherOpenHistoryDialog(private val receiver: ComfortVoucherViewModel) : () -> Unit {
    override fun invoke() = receiver.openHistoryDialog()
}
