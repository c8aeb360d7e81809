/*
 * Binds a Boolean MutableState to beginBackgroundTransform, so callers run it as a no-argument
 * function; lambdas can implement it too.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

internal fun interface BeginBackgroundTransformAction : () -> Unit

internal class RealBeginBackgroundTransformAction(
    private val isBackgroundTransforming: MutableState<Boolean>
) : BeginBackgroundTransformAction {
    override fun invoke() {
        beginBackgroundTransform(isBackgroundTransforming)
    }
}
