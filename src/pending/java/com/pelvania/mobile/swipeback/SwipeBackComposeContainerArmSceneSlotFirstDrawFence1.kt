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
        // A dead observer has merged its listeners into the view's current observer, so the
        // listener is removed from whichever observer is live.
        val liveObserver = if (observer.isAlive) observer else view.viewTreeObserver
        // Hidden or zero-sized views leave the listener armed until a frame with real size.
        if (view.isShown && view.width > 0 && view.height > 0) {
            liveObserver.removeOnPreDrawListener(this)
            container.pendingFirstDrawFences.remove(view)
            container.onSceneSlotDrawn(view, slotGeneration)
        }
        return true
    }
}
