/*
 * Sets a fixed Chinese-language accessibility description on a semantics node.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object SharedMomentsCoShootContentDescription : (SemanticsPropertyReceiver) -> Unit {
    /**
     * The same literal is written on every call; no input or state changes it.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "回到今天和当前时段"
    }
}
