/*
 * A semantics block that adds no properties, so any node it is applied to gets nothing from it.
 */
package com.pelvania.mobile.countdown

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object CountdownListItemDeleteActionSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(clearAndSetSemantics: SemanticsPropertyReceiver) = Unit
}
