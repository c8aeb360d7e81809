/*
 * Adapts the latest back-request callback held in Compose state into a no-argument function that
 * always passes BACK_SWIPE.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class MobileAppShellBackSwipe(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
) : Function0<Boolean> {
    override fun invoke(): Boolean = latestRequestBack.value.invoke(MobileShellTransitionReason.BACK_SWIPE)
}
