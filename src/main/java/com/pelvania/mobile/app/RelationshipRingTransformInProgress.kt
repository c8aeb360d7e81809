/*
 * Reports whether the transformable state has a transform running, read again on each call.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.gestures.TransformableState

internal class RelationshipRingTransformInProgress(
    private val transformState: TransformableState
) : () -> Boolean {
    override fun invoke(): Boolean = transformState.isTransformInProgress
}
