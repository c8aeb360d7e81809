/*
 * Never opens a capture; open returns null for every session and line index.
 */
package com.pelvania.mobile.chat

internal object NoopCoReadingSegmentAudioCaptureFactory : CoReadingSegmentAudioCaptureFactory {
    override fun open(sessionId: String, startLineIndex: Int): CoReadingSegmentAudioCapture? = null
}
