/*
 * Plain callback that invokes the newest back lambda held in the State, always as BACK_BUTTON, and
 * drops its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class BackButtonRequest(
    private val latestRequestBack: State<(MobileShellTransitionReason) -> Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = Unit.also {
        latestRequestBack.value.invoke(MobileShellTransitionReason.BACK_BUTTON)
    }
}
