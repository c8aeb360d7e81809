package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenLifeScreenAction(
    private val latestOpenLifeScreen: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Latest handler is read on every call; its result is ignored.
        latestOpenLifeScreen.value.invoke()
    }
}
