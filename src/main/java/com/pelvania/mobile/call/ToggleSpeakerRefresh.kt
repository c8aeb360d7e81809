/*
 * Sets the speaker to the requested state, then re-snapshots the screen state.
 */
package com.pelvania.mobile.call

internal suspend fun NativeCallViewModel.toggleSpeakerRefresh(
    nextEnabled: Boolean,
) {
    repository.setSpeakerEnabled(nextEnabled)
    _state.value = snapshotWithCurrentPresentation()
}
