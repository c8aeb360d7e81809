/*
 * Builds a log line on demand that compares the resolved source URI with the playback source
 * active at that moment.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.MutableState

internal class LoopingVideoSourceMessage(
    private val videoSource: LifeCapsuleResolvedVideoSource,
    private val playbackSource: MutableState<LifeCapsuleResolvedVideoSource?>,
) : () -> String {
    /**
     * playbackSource is read at call time, so the line shows "null" until a playback source is
     * set.
     */
    override fun invoke(): String =
        "LoopingVideoPreview source resolved original=${videoSource.uriString} active=${playbackSource.value?.uriString}"
}
