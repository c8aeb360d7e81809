/*
 * Immutable view of voice session state, where the defaults describe an inactive session with
 * empty text, no speech, and speakerphone on.
 */
package com.pelvania.mobile.chat

internal data class AiRealtimeVoiceSnapshot(
    val active: Boolean = false,
    val statusLabel: String = "",
    val transcriptPreview: String = "",
    val assistantPreview: String = "",
    val assistantSpeaking: Boolean = false,
    val speakerphoneOn: Boolean = true,
    val completed: Boolean = false
)
