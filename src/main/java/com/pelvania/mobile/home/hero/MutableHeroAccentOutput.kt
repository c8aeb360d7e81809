/*
 * Holds a reusable pool of accent frames and a count of how many slots are filled.
 */
package com.pelvania.mobile.home.hero

class MutableHeroAccentOutput(capacity: Int = 8) {
    /**
     * Capacity below one is raised to one, so the pool is never empty.
     */
    val accents: Array<HeroAccentFrame> = Array(capacity.coerceAtLeast(1)) { HeroAccentFrame() }
    var count: Int = 0

    fun clear() {
        count = 0
        accents.forEach(HeroAccentFrame::clear)
    }
}
