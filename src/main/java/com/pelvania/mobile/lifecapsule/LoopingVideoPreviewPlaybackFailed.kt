/*
 * Builds a message naming the source URI whose preview playback failed; the text is built only
 * when invoked.
 */
package com.pelvania.mobile.lifecapsule

internal class LoopingVideoPreviewPlaybackFailed(
    private val activePlaybackSource: LifeCapsuleResolvedVideoSource,
) : () -> String {
    override fun invoke(): String {
        return "LoopingVideoPreview playback failed uri=${activePlaybackSource.uriString}"
    }
}
