/*
 * Each entry's ordinal selects its own state slot in HeroRandom.
 */
package com.pelvania.mobile.home.hero

enum class HeroRandomStream {
    Blink,
    Gaze,
    Breath,
    ReactionChoice,
    Fx
}
