/*
 * Animates vertical size changes with timing from the shared motion profile in two forms: a
 * modifier that smooths any size change of its element, and a composable that expands and fades
 * content in or out. Both build their specs from the same profile.
 */
package com.pelvania.mobile.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * composed gives each modified element its own remembered profile and size animation.
 */
fun Modifier.listenBondExpandableContainer(): Modifier = composed {
    val profile = rememberListenBondMotionProfile()
    animateContentSize(
        animationSpec = listenBondValueAnimationSpec(profile),
    )
}

@Composable
fun ListenBondExpandableReveal(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val profile = rememberListenBondMotionProfile()
    // Size uses the value spec and opacity uses the fade spec, in both directions.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxWidth(),
        enter = expandVertically(
            animationSpec = listenBondValueAnimationSpec(profile),
        ) + fadeIn(
            animationSpec = listenBondFadeAnimationSpec(profile),
        ),
        exit = shrinkVertically(
            animationSpec = listenBondValueAnimationSpec(profile),
        ) + fadeOut(
            animationSpec = listenBondFadeAnimationSpec(profile),
        ),
    ) {
        // Keeps content anchored top-left while the clip height changes.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
