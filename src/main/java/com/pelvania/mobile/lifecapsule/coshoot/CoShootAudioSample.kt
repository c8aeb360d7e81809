/*
 * Holds one audio sample's raw bytes, its presentation time in microseconds, and its buffer flags.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal data class CoShootAudioSample(
    val bytes: ByteArray,
    val presentationTimeUs: Long,
    val flags: Int
)
