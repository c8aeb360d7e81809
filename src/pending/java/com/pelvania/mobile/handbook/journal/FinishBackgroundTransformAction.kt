package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

private fun interface FinishBackgroundTransformAction : () -> Unit

/**
 * Needs the holder the begin action was given, so both touch one flag.
 */
private class RealFinishBackgroundTransformAction(
    private val isBackgroundTransforming: MutableState<Boolean>
) : FinishBackgroundTransformAction {
    override fun invoke() {
        finishBackgroundTransform(isBackgroundTransforming)
    }
}
