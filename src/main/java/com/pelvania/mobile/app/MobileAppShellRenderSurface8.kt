/*
 * Invokes the life capsule callback currently held in state and ignores its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class MobileAppShellRenderSurface8(
    private val latestOpenLifeCapsule: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestOpenLifeCapsule.value.invoke()
    }
}
