/*
 * Writes the given flag into the shared pairWorldBackGestureEnabled state, replacing whatever
 * value it held before.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class MobileAppShellRenderSurface74(
    private val pairWorldBackGestureEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        pairWorldBackGestureEnabled.value = enabled
    }
}
