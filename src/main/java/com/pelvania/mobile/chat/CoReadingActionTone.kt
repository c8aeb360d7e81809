package com.pelvania.mobile.chat

/**
 * Names three tones, with ordinals NEUTRAL 0, TONAL 1, PRIMARY 2.
 */
internal enum class CoReadingActionTone {
    NEUTRAL,
    TONAL,
    PRIMARY,
}
