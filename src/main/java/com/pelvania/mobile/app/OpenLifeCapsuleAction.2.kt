package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenLifeCapsuleAction(
    private val latestOpenLifeCapsule: State<() -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // The handler is read at call time and whether it opened is ignored.
        latestOpenLifeCapsule.value.invoke()
    }
}
