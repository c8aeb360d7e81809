/*
 * Pairs 16-bit PCM samples, kept as a ShortArray, with their sample rate.
 */
package com.pelvania.mobile.chat

data class CapturedPcmClip(
    val sampleRate: Int,
    val samples: ShortArray,
)
