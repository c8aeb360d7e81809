/*
 * Renders the own-voice area for each AnimatedContent target state and branches on its mode. A
 * draft or uploaded voice gets a playback bubble whose click sends a toggle object to
 * onToggleVoicePlayback. Every other mode gets the record button unless the area is read-only. The
 * playing flag compares playingVoiceKey with the same key the toggle sends, so the two key strings
 * must stay identical.
 */
package com.pelvania.mobile.records

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class VoiceContentSlot(
    private val playingVoiceKey: String?,
    private val enabled: Boolean,
    private val onToggleVoicePlayback: (String, String?, String?) -> Unit,
    private val readOnly: Boolean,
    private val mutationEnabled: Boolean,
    private val editable: Boolean,
    private val state: LifeScreenVoiceUiState,
    private val onStartRecording: () -> Boolean,
    private val onStopRecording: () -> Unit,
) : @Composable (AnimatedContentScope, OwnVoiceContent) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        targetState: OwnVoiceContent,
    ) {
        when (targetState.mode) {
            LifeScreenMomentOwnVoiceMode.DRAFT -> {
                val draft = targetState.draft
                // In DRAFT mode with a null draft, nothing is drawn in this slot.
                if (draft != null) {
                    MomentVoiceBubble(
                        durationMs = draft.durationMs,
                        own = true,
                        playing = playingVoiceKey == "voice-draft-self",
                        enabled = enabled,
                        description = "播放我的待确认语音",
                        onClick = DraftPlaybackToggle(
                            onToggleVoicePlayback = onToggleVoicePlayback,
                            draft = draft,
                        ),
                    )
                }
            }

            LifeScreenMomentOwnVoiceMode.UPLOADED -> {
                val uploaded = targetState.uploaded
                // Playback key of the uploaded own voice; empty id when the postcard has none yet
                val key = "voice-uploaded-self-" + (uploaded.postcardId ?: "")
                // For postcardId 42 the key is voice-uploaded-self-42. The bubble is enabled only
                // when uploaded.hasPlaybackSource() is also true.
                MomentVoiceBubble(
                    durationMs = uploaded.durationMs,
                    own = true,
                    playing = playingVoiceKey == key,
                    enabled = enabled && uploaded.hasPlaybackSource(),
                    description = "播放我的语音",
                    onClick = remember(onToggleVoicePlayback, key, uploaded) {
                        // The toggle is remembered on the callback, key and slot, so the same
                        // instance survives recompositions until one of them changes.
                        UploadedPlaybackToggle(
                            onToggleVoicePlayback = onToggleVoicePlayback,
                            key = key,
                            voice = uploaded,
                        )
                    },
                )
            }

            else -> {
                // When read-only, modes that are neither draft nor uploaded show nothing.
                if (!readOnly) {
                    // In RECORDING mode the button stays enabled even when mutationEnabled is
                    // false, so onStop can still be reached. Being editable and not busy is
                    // required in every mode.
                    MomentRecordButton(
                        recording = targetState.mode ==
                            LifeScreenMomentOwnVoiceMode.RECORDING,
                        enabled = (mutationEnabled ||
                            targetState.mode == LifeScreenMomentOwnVoiceMode.RECORDING) &&
                            editable &&
                            !state.busy,
                        busy = state.busy,
                        onStart = onStartRecording,
                        onStop = onStopRecording,
                    )
                }
            }
        }
    }
}
