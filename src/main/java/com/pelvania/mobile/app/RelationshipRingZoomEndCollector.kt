/*
 * Collects transform-in-progress flags. When a false value arrives, it commits the pending zoom
 * delta into the spacing target and resets the delta and the trigger flag.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class RelationshipRingZoomEndCollector(
    private val ringSpacingScaleTarget: MutableFloatState,
    private val lastZoomDelta: MutableFloatState,
    private val zoomLevelTriggered: MutableState<Boolean>
) : FlowCollector<Boolean> {
    // Once the transform gesture ends, fold the pending zoom delta into the spacing target.
    override suspend fun emit(value: Boolean) {
        // True values are ignored. For example, a target of 1.0 with a delta of 0.1 becomes the
        // resisted scale of 1.28.
        if (!value) {
            ringSpacingScaleTarget.floatValue = relationshipRingResistedGestureScale(
                ringSpacingScaleTarget.floatValue + lastZoomDelta.floatValue * 2.8f
            )
            lastZoomDelta.floatValue = 0f
            zoomLevelTriggered.value = false
        }
    }
}
