/*
 * Holds a reusable pool of glow frames and a count of how many slots are filled.
 */
package com.pelvania.mobile.home.hero

internal class MutableHeroAtmosphereOutput(capacity: Int = 2) {
    /**
     * Capacity below one is raised to one; clear empties slots but keeps the array.
     */
    val glows: Array<HeroAtmosphereFrame> = Array(capacity.coerceAtLeast(1)) { HeroAtmosphereFrame() }
    var count: Int = 0

    fun clear() {
        count = 0
        glows.forEach(HeroAtmosphereFrame::clear)
    }
}
