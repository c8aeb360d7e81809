/*
 * Tracks the remaining draw commands. reset sets the allowance by quality, and Off gives zero.
 * Each tryReserve takes at least one command, or fails and leaves the count unchanged.
 */
package com.pelvania.mobile.home.hero

class HeroFxDrawBudgetState {
    private var remaining = HeroFxDrawBudget.StandardCommands

    fun reset(quality: HeroQuality) {
        remaining = when (quality) {
            HeroQuality.Standard -> HeroFxDrawBudget.StandardCommands
            HeroQuality.Low -> HeroFxDrawBudget.LowCommands
            HeroQuality.Off -> 0
        }
    }

    fun tryReserve(commands: Int): Boolean {
        val requested = commands.coerceAtLeast(1)
        if (requested > remaining) return false
        remaining -= requested
        return true
    }
}
