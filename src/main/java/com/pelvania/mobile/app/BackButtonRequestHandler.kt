/*
 * Turns a no-argument callback into a back request tagged BACK_BUTTON, reading the current lambda
 * from State at each call.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class BackButtonRequestHandler(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>
) : Function0<Unit> {
    override fun invoke() {
        latestRequestBack.value(MobileShellTransitionReason.BACK_BUTTON)
    }
}
