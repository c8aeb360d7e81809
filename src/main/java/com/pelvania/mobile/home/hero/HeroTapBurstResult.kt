/*
 * Reports one tap's outcome: completed burst, feedback gain, acceptance and running count.
 */
package com.pelvania.mobile.home.hero

data class HeroTapBurstResult(
    /** 本事件完成一轮十连快速点击。 */
    val angryCandidate: Boolean,
    /** 点击过程中的少量递增反馈。 */
    val annoyanceGain: Float,
    val acceptedForBurst: Boolean,
    val qualifiedTapCount: Int,
)
