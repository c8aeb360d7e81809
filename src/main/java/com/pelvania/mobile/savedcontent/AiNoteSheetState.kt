/*
 * Wraps a Compose AnchoredDraggableState for a sheet that rests at Expanded, Collapsed and an
 * optional HalfExpanded position. Anchor pixel positions must be installed through updateAnchors
 * first. Until then, dragging returns 0, settle hands the velocity back and animateTo and snapTo
 * do nothing. Requests for HalfExpanded fall back to the positions' default value when the
 * positions do not support it. offset reports the default anchor's pixel top until the anchored
 * state has a finite offset.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@OptIn(ExperimentalFoundationApi::class)
class AiNoteSheetState(
    private val snapAnimationSpec: AnimationSpec<Float>,
    private val decayAnimationSpec: DecayAnimationSpec<Float>,
    velocityThresholdPx: Float,
) {
    /**
     * A drag commits to the next anchor after passing 35% of the distance between anchors. For
     * example, anchors 400px apart switch after 140px. A fling switches regardless once it exceeds
     * the fixed velocity threshold.
     */
    internal val anchoredState = AnchoredDraggableState(
        initialValue = AiNoteSheetValue.HalfExpanded,
        positionalThreshold = { distance -> distance * 0.35f },
        velocityThreshold = { velocityThresholdPx },
        snapAnimationSpec = snapAnimationSpec,
        decayAnimationSpec = decayAnimationSpec,
    )

    /**
     * Held in Compose state so readers of anchorPositions and offset recompose when anchors
     * change. Null also acts as the guard meaning nothing is installed yet.
     */
    private var installedAnchorPositions by mutableStateOf<AiNoteSheetAnchorPositions?>(null)

    internal val anchorPositions: AiNoteSheetAnchorPositions?
        get() = installedAnchorPositions

    internal val currentValue: AiNoteSheetValue
        get() = anchoredState.currentValue

    internal val targetValue: AiNoteSheetValue
        get() = anchoredState.targetValue

    // Until the anchored state has a valid offset, report the default anchor's position.
    internal val offset: Float
        get() = anchoredState.offset.takeIf { it.isFinite() }
            ?: installedAnchorPositions?.let { positions ->
                when (positions.defaultValue) {
                    AiNoteSheetValue.Expanded -> positions.expandedTopPx
                    AiNoteSheetValue.Collapsed -> positions.collapsedTopPx
                    // With no half position, a HalfExpanded default reports the collapsed top
                    // instead.
                    AiNoteSheetValue.HalfExpanded -> positions.halfExpandedTopPx
                        ?: positions.collapsedTopPx
                }
            }
            ?: 0f

    internal val isExpanded: Boolean
        get() = currentValue == AiNoteSheetValue.Expanded

    internal val isCollapsed: Boolean
        get() = currentValue == AiNoteSheetValue.Collapsed

    internal fun updateAnchors(positions: AiNoteSheetAnchorPositions) {
        // Unusable positions are ignored, and positions equal to the installed ones skip
        // rebuilding the anchors.
        if (!positions.isUsable || installedAnchorPositions == positions) return
        val anchors = DraggableAnchors {
            AiNoteSheetValue.Expanded at positions.expandedTopPx
            // The HalfExpanded anchor is added only when a half position exists, so the anchor set
            // may hold just two entries.
            positions.halfExpandedTopPx?.let { halfExpandedPx ->
                AiNoteSheetValue.HalfExpanded at halfExpandedPx
            }
            AiNoteSheetValue.Collapsed at positions.collapsedTopPx
        }
        installedAnchorPositions = positions
        // The sheet keeps its current value if the new anchors still contain it. For example, a
        // HalfExpanded sheet whose new positions drop the half anchor moves to defaultValue.
        val target = if (anchors.hasAnchorFor(anchoredState.currentValue)) {
            anchoredState.currentValue
        } else {
            positions.defaultValue
        }
        anchoredState.updateAnchors(anchors, target)
    }

    internal fun dispatchRawDelta(deltaY: Float): Float {
        // Returns the delta actually consumed by the anchored state. It is 0 for non-finite or
        // zero input or before anchors exist.
        if (!deltaY.isFinite() || deltaY == 0f || installedAnchorPositions == null) return 0f
        return anchoredState.dispatchRawDelta(deltaY)
    }

    internal suspend fun settle(velocityY: Float): Float {
        // Before anchors exist or for non-finite input, the velocity is returned unchanged without
        // settling.
        if (!velocityY.isFinite() || installedAnchorPositions == null) return velocityY
        return anchoredState.settle(velocityY)
    }

    internal suspend fun animateTo(value: AiNoteSheetValue) {
        val positions = installedAnchorPositions ?: return
        val target = when {
            value == AiNoteSheetValue.HalfExpanded && !positions.supportsHalfExpanded -> {
                positions.defaultValue
            }
            else -> value
        }
        // The animation starts from the current offset with the last drag velocity, so a
        // programmatic move continues smoothly from a fling.
        anchoredState.anchoredDrag(target) { anchors, targetValue ->
            animate(
                initialValue = anchoredState.requireOffset(),
                targetValue = anchors.positionOf(targetValue),
                initialVelocity = anchoredState.lastVelocity,
                animationSpec = snapAnimationSpec,
            ) { value, velocity -> dragTo(value, velocity) }
        }
    }

    internal suspend fun snapTo(value: AiNoteSheetValue) {
        val positions = installedAnchorPositions ?: return
        val target = when {
            value == AiNoteSheetValue.HalfExpanded && !positions.supportsHalfExpanded -> {
                positions.defaultValue
            }
            else -> value
        }
        // Moves straight to the target anchor's position without animating.
        anchoredState.anchoredDrag(target) { anchors, targetValue ->
            dragTo(anchors.positionOf(targetValue))
        }
    }

    /**
     * Back steps down to HalfExpanded when supported, otherwise to Collapsed.
     */
    internal suspend fun collapseForBack() {
        animateTo(
            anchorPositions.takeIf { it?.supportsHalfExpanded == true }?.let {
                AiNoteSheetValue.HalfExpanded
            } ?: AiNoteSheetValue.Collapsed,
        )
    }
}
