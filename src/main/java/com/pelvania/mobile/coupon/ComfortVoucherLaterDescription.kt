/*
 * Builds the later button's accessibility semantics from a fixed content description and a state
 * description chosen by the tap count it shares with ComfortVoucherLaterAction.
 */
package com.pelvania.mobile.coupon

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

private class ComfortVoucherLaterDescription(
    private val tapCountState: MutableIntState,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "\u7a0d\u540e\u5904\u7406\u54c4\u54c4\u5238"
        // Counts 0 and 1 each get their own text. A count of 2 or any higher value shares the else
        // text, because the action stops incrementing at two.
        semantics.stateDescription = when (tapCountState.intValue) {
            0 -> "\u70b9\u51fb\u540e\u6309\u94ae\u4f1a\u79fb\u52a8\uff0c\u8fd8\u9700\u70b9\u51fb\u4e24\u6b21\u624d\u4f1a\u7a0d\u540e\u5904\u7406"
            1 -> "\u6309\u94ae\u5df2\u79fb\u52a8\u4e00\u6b21\uff0c\u8fd8\u9700\u70b9\u51fb\u4e24\u6b21\u624d\u4f1a\u7a0d\u540e\u5904\u7406"
            else -> "\u6309\u94ae\u5df2\u79fb\u52a8\u4e24\u6b21\uff0c\u518d\u70b9\u51fb\u4e00\u6b21\u5373\u53ef\u7a0d\u540e\u5904\u7406"
        }
    }
}
