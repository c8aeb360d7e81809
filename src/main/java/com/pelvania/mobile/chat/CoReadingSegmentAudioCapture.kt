package com.pelvania.mobile.chat

/**
 * stop() hands back the captured PCM clip (null once capture has ended); cancel() ends capture and returns nothing.
 */
internal interface CoReadingSegmentAudioCapture {
  fun stop(): CapturedPcmClip?
  fun cancel()
}
