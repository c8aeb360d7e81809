/*
 * Animates the purchase button's label whenever the selected plan changes, and draws each state's
 * text through the recharge button text composable. The motion profile decides which transition
 * runs, and every spec comes from the shared motion helpers.
 */
package com.pelvania.mobile.profile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondValueAnimationSpec

internal class PurchaseLabelContent(
    private val selectedPlan: Plan?,
    private val motionProfile: ListenBondMotionProfile,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The animation keys on the whole plan value, so switching plans, or going to or from
        // null, replays the transition. The content lambda uses its own plan parameter, so the
        // outgoing label keeps showing the old plan while it leaves. With a 60 px label, the new
        // text rises in from 20 px below and the old text exits 20 px upward, both fading at once.
        AnimatedContent(
            targetState = selectedPlan,
            transitionSpec = {
                // Reduced motion only cross-fades; otherwise the label also slides a third of its height
                if (motionProfile.reducedMotion) {
                    // togetherWith runs the enter and exit animations at the same time rather than
                    // one after the other.
                    fadeIn(listenBondFadeAnimationSpec(motionProfile)) togetherWith
                        fadeOut(listenBondFadeAnimationSpec(motionProfile))
                } else {
                    (slideInVertically(listenBondValueAnimationSpec(motionProfile)) { it / 3 } +
                        fadeIn(listenBondFadeAnimationSpec(motionProfile))) togetherWith
                        (slideOutVertically(listenBondValueAnimationSpec(motionProfile)) { -it / 3 } +
                            fadeOut(listenBondFadeAnimationSpec(motionProfile)))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
            label = "recharge-purchase-label-transition",
        ) { plan ->
            RechargeButtonText(selectedPlan = plan)
        }
    }
}
