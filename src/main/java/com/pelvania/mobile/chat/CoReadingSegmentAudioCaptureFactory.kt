/*
 * Opens a segment audio capture for a session at a start line, or returns null.
 */
package com.pelvania.mobile.chat

internal fun interface CoReadingSegmentAudioCaptureFactory {
  fun open(sessionId: String, startLineIndex: Int): CoReadingSegmentAudioCapture?
}
