/*
 * Returns whether a dismiss was handled. On the active surface it resets the settled offset to
 * closed before running the dismiss action.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

private class DismissSettleAction(
    private val isActiveSurface: Boolean,
    private val dismissAction: () -> Unit,
    private val settledOffset: MutableState<Float>
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        if (!isActiveSurface) {
            return false
        }
        settledOffset.value = 0f
        dismissAction()
        return true
    }
}
