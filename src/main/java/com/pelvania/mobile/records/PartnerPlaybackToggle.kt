/*
 * Click callback that passes a caller-supplied key, the partner slot's local file path and its
 * signed URL to onToggleVoicePlayback.
 */
package com.pelvania.mobile.records

internal class PartnerPlaybackToggle(
    private val onToggleVoicePlayback: (String, String?, String?) -> Unit,
    private val key: String,
    private val partner: LifeScreenVoiceSlotUiState,
) : () -> Unit {
    override fun invoke() {
        onToggleVoicePlayback(
            key,
            partner.localFilePath,
            partner.signedUrl,
        )
    }
}
