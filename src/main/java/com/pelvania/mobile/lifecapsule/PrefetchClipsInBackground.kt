/*
 * Resolves each clip's playback source in order and discards the results; runCatching keeps one
 * failing clip from stopping the rest.
 */
package com.pelvania.mobile.lifecapsule

import android.content.Context

private suspend fun prefetchClipsInBackground(
    clips: List<LifeCapsuleClip>,
    context: Context,
) {
    clips.forEach { clip ->
        runCatching {
            resolvePlayableClipVideoSourceForPlaybackBlocking(context, clip)
        }
    }
}
