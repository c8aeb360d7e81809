/*
 * Outcome of one clock sample: publish, skip, or restart after a long stall.
 */
package com.pelvania.mobile.home.hero

internal enum class HeroFrameTick {
    Publish,
    Skip,
    Recover,
}
