/*
 * Sets a fixed Chinese-language accessibility description on a semantics node.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object SharedMomentsOpenCalendarDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "打开瞬间日历"
    }
}
