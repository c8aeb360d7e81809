/*
 * Finishes a co-shoot capture. It clears the recording flags, inspects the video on the IO
 * dispatcher, rejects anything that is not landscape 16:9, and then offers the file to onRecorded.
 * Only a true result from onRecorded keeps the file. Every other path, including early returns and
 * exceptions, reaches the finally block, which deletes it. Error messages are written only while
 * latestCaptureSessionActive is true.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.lifecapsule.deleteLifeCapsuleCapturedVideoFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Validates a completed co-shoot capture off the main thread and hands it to [onRecorded];
 * the captured file is deleted unless it was accepted.
 */
internal suspend fun finishCoShootRecording(
  uri: String,
  duration: Int,
  captureToken: Long,
  latestCaptureSessionActive: State<Boolean>,
  recording: MutableState<Boolean>,
  recordingProgress: MutableState<Float>,
  context: Context,
  captureError: MutableState<String?>,
  finalizingRecording: MutableState<Boolean>,
  onRecorded: (String, Int, Long) -> Boolean
) {
  var recorded = false
  try {
    if (!latestCaptureSessionActive.value) return
    recording.value = false
    recordingProgress.value = 0f
    val metadata = withContext(Dispatchers.IO) {
      inspectCoShootCaptureVideo(context, uri)
    }
    // Checked again because the session may have closed while the IO inspection was suspended.
    if (!latestCaptureSessionActive.value) return
    if (metadata == null ||
      !isCoShootLandscape16By9(metadata.width, metadata.height, metadata.rotationDegrees)
    ) {
      captureError.value = "拍摄源不是横向 16:9，请重新拍摄。"
      return
    }
    if (latestCaptureSessionActive.value) {
      // A duration of zero or less is passed on as 2; for example, 0 becomes 2.
      recorded = onRecorded(uri, duration.takeIf { it > 0 } ?: 2, captureToken)
    }
    if (!recorded && latestCaptureSessionActive.value) {
      captureError.value = "当前拍摄槽已不可用，请返回后重新打开。"
    }
  } catch (cancelled: CancellationException) {
    // Rethrown so the generic catch below does not swallow cancellation; the finally block still
    // runs.
    throw cancelled
  } catch (e: Exception) {
    if (latestCaptureSessionActive.value) {
      captureError.value = "无法校验刚刚拍摄的视频，请重新拍摄。"
    }
  } finally {
    if (latestCaptureSessionActive.value) {
      finalizingRecording.value = false
    }
    if (!recorded) {
      // NonCancellable lets the deletion finish even when this coroutine was cancelled.
      withContext(NonCancellable + Dispatchers.IO) {
        deleteLifeCapsuleCapturedVideoFile(context, uri)
      }
    }
  }
}
