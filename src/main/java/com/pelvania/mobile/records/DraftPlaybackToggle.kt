/*
 * Click callback that passes the fixed self-draft key, the draft's local file path and no URL to
 * onToggleVoicePlayback.
 */
package com.pelvania.mobile.records

internal class DraftPlaybackToggle(
    private val onToggleVoicePlayback: (String, String?, String?) -> Unit,
    private val draft: LifeScreenVoiceDraft,
) : () -> Unit {
    override fun invoke() {
        // The key must match the key VoiceContentSlot compares against to mark the draft bubble as
        // playing.
        onToggleVoicePlayback(
            "voice-draft-self",
            draft.localFilePath,
            null,
        )
    }
}
