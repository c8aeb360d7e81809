/*
 * Binds a Boolean MutableState to finishBackgroundTransform, so callers run it as a no-argument
 * function, mirroring the begin action's wrapper.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal fun interface FinishBackgroundTransformAction : () -> Unit

internal class RealFinishBackgroundTransformAction(
    private val isBackgroundTransforming: MutableState<Boolean>
) : FinishBackgroundTransformAction {
    override fun invoke() {
        finishBackgroundTransform(isBackgroundTransforming)
    }
}
