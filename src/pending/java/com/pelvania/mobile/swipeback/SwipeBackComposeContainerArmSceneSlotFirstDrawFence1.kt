package com.pelvania.mobile.swipeback

import android.view.ViewTreeObserver
import androidx.compose.ui.platform.ComposeView

// Reports the slot as drawn once it is shown with a non-empty size.
internal class SwipeBackComposeContainerArmSceneSlotFirstDrawFence1(
    private val observer: ViewTreeObserver,
    private val container: SwipeBackComposeContainer,
    private val view: ComposeView,
    private val slotGeneration: Long,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // A dead observer can no longer deliver this callback, so the pending fence is dropped
        // without reporting a draw.
        if (!observer.isAlive) {
            container.pendingFirstDrawFences.remove(view)
            return true
        }
        // Hidden or zero-sized views leave the listener armed until a frame with real size.
        if (view.isShown && view.width > 0 && view.height > 0) {
            observer.removeOnPreDrawListener(this)
            container.pendingFirstDrawFences.remove(view)
            container.onSceneSlotDrawn(view, slotGeneration)
        }
        return true
    }
}
