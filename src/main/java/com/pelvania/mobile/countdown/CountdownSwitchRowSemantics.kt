/*
 * Being an object, one shared instance serves every use, so no lambda is allocated per use.
 */
package com.pelvania.mobile.countdown

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object CountdownSwitchRowSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    // Sets no semantics properties.
    override fun invoke(p1: SemanticsPropertyReceiver) {
    }
}
