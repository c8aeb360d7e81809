/*
 * Releases capture resources when the effect is disposed. The media picker and capture launchers
 * are disposed immediately, and the voice recorder is cancelled in a coroutine because the cancel
 * call suspends. Any member that is null is skipped.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.media.MediaCaptureLauncher
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class VoiceAndMediaDisposableEffect(
    private val mediaPickerLauncher: MediaPickerLauncher?,
    private val mediaCaptureLauncher: MediaCaptureLauncher?,
    private val voiceRecorder: AndroidLifeScreenVoiceRecorder?,
    private val coroutineScope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        mediaPickerLauncher?.dispose()
        mediaCaptureLauncher?.dispose()
        // dispose cannot suspend, so the recorder cancel is launched on the supplied scope and may
        // finish after dispose has returned.
        voiceRecorder?.let { recorder ->
            coroutineScope.launch {
                cancelVoiceRecorder(recorder)
            }
        }
    }
}
