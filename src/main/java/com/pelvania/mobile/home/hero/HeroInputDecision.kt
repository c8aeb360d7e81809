/*
 * Lists the possible outcomes for a hero input: Accepted and Coalesced may carry an optional
 * BehaviorId, while the other five outcomes carry no data.
 */
package com.pelvania.mobile.home.hero

sealed class HeroInputDecision {
    data class Accepted(val behaviorId: BehaviorId? = null) : HeroInputDecision()
    data class Coalesced(val pendingBehaviorId: BehaviorId? = null) : HeroInputDecision()
    object Unavailable : HeroInputDecision()
    object Protected : HeroInputDecision()
    object Duplicate : HeroInputDecision()
    object Stale : HeroInputDecision()
    object Cooldown : HeroInputDecision()
}
