/*
 * Labels the text reply control for accessibility with a fixed content description.
 */
package com.pelvania.mobile.coupon

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private val ComfortVoucherTextReplySemantics: (SemanticsPropertyReceiver) -> Unit = {
    it.contentDescription = "\u6587\u5b57\u56de\u590d"
}
