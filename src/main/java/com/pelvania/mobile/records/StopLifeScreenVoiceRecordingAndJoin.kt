package com.pelvania.mobile.records

/**
 * Suspends until the stop job completes, not just until it is requested.
 */
private suspend fun stopLifeScreenVoiceRecordingAndJoin(viewModel: LifeScreenViewModel) {
    viewModel.stopLifeScreenVoiceRecording().join()
}
