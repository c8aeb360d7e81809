/*
 * Calls whatever logout handler the State holds at the time of each call, so a replaced handler
 * takes effect.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class LogoutRelay(
    private val onLogoutRequestedState: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        onLogoutRequestedState.value()
    }
}
