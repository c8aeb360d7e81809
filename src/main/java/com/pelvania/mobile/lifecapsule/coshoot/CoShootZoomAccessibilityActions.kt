/*
 * Gives accessibility services a spoken description of the current zoom ratio and up to two custom
 * actions that set the ratio one step in or out. The class works as the semantics block, so it
 * reads zoomRatio each time semantics are built. Each action writes a target computed at that
 * moment back into the shared state.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions

/**
 * Allows screen readers and assistive services to adjust zoom without multi-touch.
 */
internal class CoShootZoomAccessibilityActions(
  private val zoomRatio: MutableState<Float>,
  private val latestCaptureSessionActive: State<Boolean>,
  private val recording: MutableState<Boolean>,
  private val finalizingRecording: MutableState<Boolean>
) : (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
    val currentRatio = zoomRatio.value
    // String.format without a locale uses the device default, so the decimal separator may be a
    // comma.
    semantics.contentDescription = String.format("当前缩放 %.1f 倍，可双指缩放", currentRatio)
    semantics.customActions = buildList {
      // A null result from coShootAccessibleZoomRatio leaves out this action, so a ratio with no
      // further step offers only the other direction.
      coShootAccessibleZoomRatio(currentRatio, true)?.let { newRatio ->
        add(
          CustomAccessibilityAction(
            label = String.format("放大到 %.1f 倍", newRatio),
            action = {
              if (latestCaptureSessionActive.value && !finalizingRecording.value) {
                // The session gate is checked when the action fires, not when semantics are built;
                // returning false reports the action as not performed.
                zoomRatio.value = newRatio
                true
              } else {
                false
              }
            }
          )
        )
      }
      coShootAccessibleZoomRatio(currentRatio, false)?.let { newRatio ->
        add(
          CustomAccessibilityAction(
            label = String.format("缩小到 %.1f 倍", newRatio),
            action = {
              if (latestCaptureSessionActive.value && !finalizingRecording.value) {
                zoomRatio.value = newRatio
                true
              } else {
                false
              }
            }
          )
        )
      }
    }
  }
}
