/*
 * Cancels the model's voice recorder, returning any thrown exception as a failed Result.
 */
package com.pelvania.mobile.records

internal class StopVoiceRecordingCancel(private val model: LifeScreenViewModel) {
    suspend operator fun invoke(): Result<Unit> = runCatching { model.voiceRecorder.cancel() }
}
