/*
 * Names the seven looping animations, such as caret blink and waveforms, by their use.
 */
package com.pelvania.mobile.app

enum class ListenBondLoopMotion {
    CARET_BLINK,
    VOICE_WAVEFORM,
    MEDIA_PULSE,
    CO_READING_WAVEFORM,
    LIFE_SCREEN_RECORDING_WAVEFORM,
    LIFE_SCREEN_RECORDING_PULSE,
    LIFE_SCREEN_PLAYBACK_WAVEFORM,
}
