/*
 * Marks a node as a polite live region, so accessibility services announce changes without
 * interrupting speech.
 */
package com.pelvania.mobile.countdown

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

private object CountdownListLiveRegionSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        p1.liveRegion = LiveRegionMode.Polite
    }
}
