/*
 * Cancels any segment capture, then deletes the recording file without checking whether deletion
 * succeeded.
 */
@file:JvmName("CoReadingAudioRecorderKt")

package com.pelvania.mobile.chat

import java.io.File

internal fun discardCoReadingRecordingOutput(
    segmentCapture: CoReadingSegmentAudioCapture?,
    recordingFile: File,
) {
    segmentCapture?.cancel()
    recordingFile.delete()
}
