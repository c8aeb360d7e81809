/*
 * Lists the kinds of haptic cue; Tap is the only one defined.
 */
package com.pelvania.mobile.home.hero

internal enum class HeroHapticCue {
    Tap,
}
