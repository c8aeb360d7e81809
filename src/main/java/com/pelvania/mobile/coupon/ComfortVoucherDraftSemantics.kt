/*
 * Gives the draft input field a fixed accessibility content description, held as an escaped
 * string.
 */
package com.pelvania.mobile.coupon

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private val ComfortVoucherDraftSemantics: (SemanticsPropertyReceiver) -> Unit = {
    it.contentDescription = "\u54c4\u54c4\u5238\u6587\u5b57\u56de\u590d\u8f93\u5165\u6846"
}
