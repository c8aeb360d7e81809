/*
 * Click callback for an uploaded voice that sends the given key, the slot's local file path and
 * its signed URL to onToggleVoicePlayback.
 */
package com.pelvania.mobile.records

internal class UploadedPlaybackToggle(
    private val onToggleVoicePlayback: (String, String?, String?) -> Unit,
    private val key: String,
    private val voice: LifeScreenVoiceSlotUiState,
) : () -> Unit {
    override fun invoke() {
        onToggleVoicePlayback(
            key,
            voice.localFilePath,
            voice.signedUrl,
        )
    }
}
