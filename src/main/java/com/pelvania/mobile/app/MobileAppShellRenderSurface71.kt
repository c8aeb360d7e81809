/*
 * Runs whatever callback the state holds at call time and ignores its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class MobileAppShellRenderSurface71(
    private val latestOpenLifeScreen: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestOpenLifeScreen.value.invoke()
    }
}
