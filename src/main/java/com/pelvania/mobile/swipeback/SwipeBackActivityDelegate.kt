/*
 * Wraps an activity's content in a SwipeBackLayout so that edge swipes and predictive back
 * gestures can slide the screen away over a snapshot of the previous screen. attach moves the
 * first child of android.R.id.content into the layout, puts the preview image beneath it, and then
 * registers a back callback if the activity is a ComponentActivity. predictiveBackActive is shared
 * by the callback's methods. It is set only when a left-edge gesture starts and the layout accepts
 * progress, and each path that ends the gesture clears it before finishing the layout's external
 * progress. A completion callback that is not supplied falls back to finish().
 */
package com.pelvania.mobile.swipeback

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.pelvania.mobile.app.listenBondAnimatorDurationScale
import com.pelvania.mobile.app.listenBondMotionProfile

class SwipeBackActivityDelegate(
    private val activity: Activity,
    private val onSystemBack: (() -> Unit)? = null,
    private val onSwipeBackCompleted: (() -> Unit)? = null,
    private val onPredictiveBackCommitted: (() -> Unit)? = null,
) {
    /**
     * Once true, later attach calls return the cached layout and do not move views again.
     */
    private var attached = false
    private var swipeBackLayout: SwipeBackLayout? = null
    private var predictiveBackCallback: OnBackPressedCallback? = null
    private var predictiveBackActive = false

    /**
     * Must run after the content view is set. On a missing or empty content frame it returns null
     * and leaves attached false, so a later call can try again.
     */
    fun attach(): SwipeBackLayout? {
        if (attached) return swipeBackLayout

        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        if (content.childCount == 0) return null

        val child = content.getChildAt(0)
        // The child must be detached first, because a view with a parent cannot be added to a
        // second parent.
        content.removeView(child)

        // Null when no snapshot has been captured yet, which leaves swiping disabled below.
        val previewView = SwipeBackActivitySnapshots.buildPreviewView(activity)
        val root = SwipeBackLayout(activity).apply {
            // Settle timing follows the motion profile taken from the system animator duration
            // scale.
            val motionProfile = listenBondMotionProfile(listenBondAnimatorDurationScale(activity))
            settleConfig = resolveSwipeBackSettleConfigForMotion(
                reducedMotion = motionProfile.reducedMotion,
                pageEnterDurationMs = motionProfile.pageEnterDurationMs,
                pageExitDurationMs = motionProfile.pageExitDurationMs,
            )
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            // Added before the content child, so it is drawn beneath the content and shows through
            // as the content slides away.
            if (previewView != null) {
                addView(previewView)
            }
            addView(
                child,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            listener = object : SwipeBackLayout.Listener {
                override fun onSwipeCompleted() {
                    val completion = onSwipeBackCompleted
                    if (completion != null) {
                        completion.invoke()
                    } else {
                        activity.finish()
                    }
                    // Runs after completion so that no close animation plays, since the swipe has
                    // already moved the content off screen.
                    SwipeBackActivityTransitions.clearFinishTransition(activity)
                }
            }
            // Swiping is only possible when there is a snapshot of the previous screen to reveal.
            setSwipeEnabled(previewView != null)
        }
        // attached and the cached layout are set only after the layout is in place, so early
        // returns leave no partial state.
        content.addView(root)
        attached = true
        swipeBackLayout = root
        installPredictiveBackCallback(root)
        return root
    }

    private fun installPredictiveBackCallback(root: SwipeBackLayout) {
        // Activities that are not ComponentActivity get no predictive back handling, but edge
        // swiping still works.
        val owner = activity as? ComponentActivity ?: return
        // Any earlier callback is removed first, so only one stays registered.
        predictiveBackCallback?.remove()
        predictiveBackCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackStarted(backEvent: BackEventCompat) {
                // Only left-edge gestures drive the layout. If setExternalBackProgress returns
                // false, the gesture is treated as a plain back.
                predictiveBackActive = backEvent.swipeEdge == BackEventCompat.EDGE_LEFT &&
                    root.setExternalBackProgress(backEvent.progress)
            }

            override fun handleOnBackProgressed(backEvent: BackEventCompat) {
                if (!predictiveBackActive) return
                // If the layout stops accepting progress mid-gesture, the gesture is dropped and
                // the layout settles back without committing.
                if (!root.setExternalBackProgress(backEvent.progress)) {
                    predictiveBackActive = false
                    root.finishExternalBackProgress(commit = false)
                }
            }

            override fun handleOnBackCancelled() {
                if (!predictiveBackActive) return
                predictiveBackActive = false
                root.finishExternalBackProgress(commit = false)
            }

            override fun handleOnBackPressed() {
                if (!predictiveBackActive) {
                    // If onSystemBack is null the safe call yields null and finish() runs. A
                    // supplied lambda returns Unit, so finish() is skipped.
                    onSystemBack?.invoke() ?: activity.finish()
                    return
                }
                predictiveBackActive = false
                root.finishExternalBackProgress(commit = true) {
                    (onPredictiveBackCommitted ?: onSystemBack)?.invoke() ?: activity.finish()
                    SwipeBackActivityTransitions.clearFinishTransition(activity)
                }
            }
        }
        // Bound to the activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        owner.onBackPressedDispatcher.addCallback(owner, predictiveBackCallback!!)
    }
}
