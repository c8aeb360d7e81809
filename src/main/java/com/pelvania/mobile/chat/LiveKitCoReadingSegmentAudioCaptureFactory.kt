/*
 * Opens a LiveKit segment capture on the room that roomReader returns at call time, or returns
 * null when there is no room.
 */
package com.pelvania.mobile.chat

import io.livekit.android.room.Room

internal class LiveKitCoReadingSegmentAudioCaptureFactory(
    private val roomReader: () -> Room?,
) : CoReadingSegmentAudioCaptureFactory {
    override fun open(
        sessionId: String,
        startLineIndex: Int,
    ): CoReadingSegmentAudioCapture? =
        roomReader()?.let(::LiveKitCoReadingSegmentAudioCapture)
}
