/*
 * Opens countdown creation through the lambda held in state at call time, ignoring its Boolean.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class OpenCreateCountdownAction41(
    private val latestOpenCreateCountdown: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestOpenCreateCountdown.value.invoke()
    }
}
