/*
 * Builds the content of a recharge screen's lazy list: a row of member-type tabs, then a plan
 * section that animates whenever the selected member type changes. The class is itself a
 * LazyListScope lambda, so it can be passed as a LazyColumn content block, and it reads its
 * captured inputs on each invoke. The tabs and the plan cards write the user's choices into the
 * shared MutableState holders. The transition is either a plain crossfade or a directional slide
 * plus fade, depending on motionProfile.reducedMotion.
 */
package com.pelvania.mobile.profile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondPageEnterAnimationSpec
import com.pelvania.mobile.app.listenBondPageExitAnimationSpec

private class RechargeLazyContent(
    private val selectedMemberType: MemberType,
    private val selectedTabIndex: Int,
    private val plansByMemberType: Map<MemberType, List<Plan>>,
    private val selectedMemberTypeNameState: MutableState<String>,
    private val selectedPlanIdState: MutableState<String?>,
    private val motionProfile: ListenBondMotionProfile,
    private val selectedPlan: Plan?,
) : (LazyListScope) -> Unit {
    /**
     * Adds exactly two items, in this order: the tabs first, then the animated plan section.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            RechargeMemberTypeTabs(
                selectedMemberType = selectedMemberType,
                selectedTabIndex = selectedTabIndex,
                plansByMemberType = plansByMemberType,
                selectedMemberTypeNameState = selectedMemberTypeNameState,
                selectedPlanIdState = selectedPlanIdState,
            )
        }
        lazyColumn.item {
            // Example: moving forward on an item 400 px wide, the new section slides in from 400/4
            // = 100 px to the right while the old one slides out to -400/6 = -66 px, because the
            // division is on integers. Moving back flips both signs. Equal ordinals count as
            // forward.
            AnimatedContent(
                targetState = selectedMemberType,
                transitionSpec = {
                    if (motionProfile.reducedMotion) {
                        // With reduced motion, only the opacity changes and nothing moves
                        // sideways.
                        fadeIn(animationSpec = listenBondFadeAnimationSpec(motionProfile)) togetherWith
                            fadeOut(animationSpec = listenBondFadeAnimationSpec(motionProfile))
                    } else {
                        // Slide forward when moving to a later member type, backward otherwise.
                        val direction = if (targetState.ordinal >= initialState.ordinal) 1 else -1
                        (
                            slideInHorizontally(
                                animationSpec = listenBondPageEnterAnimationSpec(motionProfile),
                            ) { fullWidth -> fullWidth / 4 * direction } +
                                fadeIn(animationSpec = listenBondFadeAnimationSpec(motionProfile))
                        ) togetherWith (
                            slideOutHorizontally(
                                animationSpec = listenBondPageExitAnimationSpec(motionProfile),
                            ) { fullWidth -> -fullWidth / 6 * direction } +
                                fadeOut(animationSpec = listenBondFadeAnimationSpec(motionProfile))
                            )
                    }
                },
                label = "recharge-plan-type-transition",
            ) { activeMemberType ->
                val plans = plansByMemberType[activeMemberType].orEmpty()
                // A member type with no map entry gets an empty plan list rather than null.
                RechargePlanSection(
                    plans = plans,
                    motionProfile = motionProfile,
                    selectedPlanId = if (activeMemberType == selectedMemberType) {
                        selectedPlan?.id
                    } else {
                        // Any other type, such as the outgoing one, shows defaultPlanFor's pick
                        // from its own plans.
                        defaultPlanFor(activeMemberType, plans)?.id
                    },
                    onPlanSelected = { plan ->
                        selectedPlanIdState.value = plan.id
                    },
                )
            }
        }
    }
}
