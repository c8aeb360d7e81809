/*
 * Selects between the two session modes, REALTIME_ASR and TEXT_TO_SPEECH.
 */
package com.pelvania.mobile.chat

internal enum class PlatformAiRealtimeVoiceSessionMode {
    REALTIME_ASR,
    TEXT_TO_SPEECH,
}
