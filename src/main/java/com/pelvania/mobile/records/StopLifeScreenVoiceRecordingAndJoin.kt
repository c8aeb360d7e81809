package com.pelvania.mobile.records

/**
 * Stops voice recording, then suspends until the returned job completes.
 */
internal suspend fun stopLifeScreenVoiceRecordingAndJoin(viewModel: LifeScreenViewModel) {
    viewModel.stopLifeScreenVoiceRecording().join()
}
