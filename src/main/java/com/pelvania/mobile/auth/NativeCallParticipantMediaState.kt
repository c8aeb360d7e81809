/*
 * Required on/off flags for a participant's microphone, camera and speaker.
 */
package com.pelvania.mobile.auth

data class NativeCallParticipantMediaState(
    val microphoneEnabled: Boolean,
    val cameraEnabled: Boolean,
    val speakerEnabled: Boolean,
)
