/*
 * Calls the State's current handler and discards its Boolean result, so it can be used as a plain
 * () -> Unit.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class OpenLifeCapsuleRelay(
    private val latestOpenLifeCapsule: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestOpenLifeCapsule.value()
    }
}
