/*
 * Runs the debug sample loader if one is currently set, and a null callback makes this a no-op.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class LoadDebugCoReadingSampleAction(
    private val onLoadDebugCoReadingSampleState: State<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        onLoadDebugCoReadingSampleState.value?.invoke()
    }
}
