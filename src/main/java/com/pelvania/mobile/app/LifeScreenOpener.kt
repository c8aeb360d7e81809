/*
 * Reads the State at each call, so the newest lambda runs and its Boolean is dropped.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class LifeScreenOpener(
    private val latestOpenLifeScreen: State<() -> Boolean>
) : Function0<Unit> {
    override fun invoke() {
        latestOpenLifeScreen.value.invoke()
    }
}
