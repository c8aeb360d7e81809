/*
 * Passes the resolved source to materializeLifeCapsuleVideoSourceForPlayback and returns that
 * call's result directly.
 */
package com.pelvania.mobile.lifecapsule

import android.content.Context

internal suspend fun loopingVideoSource(
    context: Context,
    videoSource: LifeCapsuleResolvedVideoSource,
): LifeCapsuleResolvedVideoSource {
    return materializeLifeCapsuleVideoSourceForPlayback(
        context,
        videoSource,
    )
}
