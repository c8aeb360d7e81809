package com.pelvania.mobile.swipeback

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.ui.platform.ComposeView
import com.pelvania.mobile.app.MobileShellBackProgressState

/**
 * The swipe-back compose container: the current scene in a ComposeView laid over the previous
 * scene's ComposeView inside a SwipeBackLayout. An edge drag, or back progress handed in from the
 * shell's back dispatcher, slides the current scene off and reveals the previous one. Each drag is
 * one physical back transaction: committed once the back callback accepts the swipe, recovered
 * when the swipe is cancelled or rejected.
 */
class SwipeBackComposeContainer(context: Context) : FrameLayout(context) {
    internal val layout = SwipeBackLayout(context)
    internal val previousComposeView = ComposeView(context)
    internal val currentComposeView = ComposeView(context)
    internal var previousViewContentRevision = 0L
        private set
    internal var currentViewContentRevision = 0L
        private set
    internal var onPhysicalSceneCommitted: (Long) -> Unit = SwipeBackComposeHostLambda4
    internal var onPhysicalSceneRecovery: (Long) -> Unit = SwipeBackComposeHostLambda5
    internal var onSwipeBackGestureActiveChanged: (Boolean) -> Unit = SwipeBackComposeHostLambda6
    internal var onExternalBackCancelSettled: () -> Unit = {}

    private val transactionGate = SwipeBackPhysicalTransactionGate()
    private val externalProgressGate = SwipeBackExternalProgressGate()
    private var previousSceneKey: Any? = null
    private var currentSceneKey: Any? = null
    private var compositionGeneration = 0L
    private val boundGenerations = mutableMapOf<View, Long>()
    private val composedGenerations = mutableMapOf<View, Long>()
    private val composedSceneKeys = mutableMapOf<View, Any>()
    private var swipeCompleted = false

    init {
        previousComposeView.visibility = View.INVISIBLE
        layout.addView(previousComposeView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        layout.addView(currentComposeView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(layout, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    internal fun setParentCompositionContext(parent: CompositionContext) {
        previousComposeView.setParentCompositionContext(parent)
        currentComposeView.setParentCompositionContext(parent)
    }

    /**
     * Shows [current] on top and [previous] underneath; a scene whose key or content revision
     * changed is composed anew, and a new current scene comes in unmoved. Without a previous
     * scene there is nothing to swipe back to.
     */
    internal fun bindScenes(sceneKey: Any, current: SceneContentBinding, previousKey: Any?, previous: SceneContentBinding?) {
        if (previous != null && previousKey != null &&
            (previousKey != previousSceneKey || previous.revision != previousViewContentRevision)
        ) {
            previousSceneKey = previousKey
            previousViewContentRevision = previous.revision
            val generation = nextGeneration(previousComposeView)
            previousComposeView.setContent {
                SwipeBackComposeContainerAttachParentComposition11(previousKey, previous.content, this)()
                SideEffect(SwipeBackComposeContainerAttachParentComposition12(this, generation, previousKey))
            }
        } else if (previous == null) {
            previousSceneKey = null
        }
        if (sceneKey != currentSceneKey || current.revision != currentViewContentRevision) {
            currentSceneKey = sceneKey
            currentViewContentRevision = current.revision
            val generation = nextGeneration(currentComposeView)
            currentComposeView.setContent {
                SwipeBackComposeContainerAttachParentComposition21(sceneKey, current.content, this)()
                SideEffect(SwipeBackComposeContainerAttachParentComposition22(this, generation, sceneKey))
            }
            if (swipeCompleted) {
                swipeCompleted = false
                layout.setExternalBackProgress(0f)
                releaseSwipeBackGestureIfStable()
            }
        }
        layout.setSwipeEnabled(previousSceneKey != null)
    }

    private fun nextGeneration(view: ComposeView): Long = (++compositionGeneration).also { boundGenerations[view] = it }

    internal fun onSceneSlotComposed(view: ComposeView, generation: Long) {
        composedGenerations[view] = generation
    }

    internal fun onSceneContentComposed(view: ComposeView, sceneKey: Any) {
        composedSceneKeys[view] = sceneKey
    }

    /** The previous scene is ready once its latest binding has been composed for its key. */
    private fun previousSceneReady(): Boolean =
        previousSceneKey != null &&
            composedGenerations[previousComposeView] == boundGenerations[previousComposeView] &&
            composedSceneKeys[previousComposeView] == previousSceneKey

    internal fun beginPhysicalBackTransaction(transactionId: Long) {
        transactionGate.begin(transactionId)
    }

    internal fun preparePreviousSceneForSwipe() {
        previousComposeView.visibility = View.VISIBLE
    }

    /** Moves the current scene by [progress]; false while the previous scene can't be shown. */
    internal fun updateExternalBackProgress(progress: Float): Boolean {
        if (!externalProgressGate.accept(previousSceneReady())) return false
        preparePreviousSceneForSwipe()
        return layout.setExternalBackProgress(progress)
    }

    /**
     * Progress from the shell's back dispatcher: a progress value moves the scene, a completed
     * terminal state settles it off (then the back callback runs through the swipe listener), any
     * other terminal state settles it back.
     */
    internal fun consumeExternalBackProgress(state: MobileShellBackProgressState): Boolean {
        val progress = state.progress
        if (progress != null) return updateExternalBackProgress(progress)
        if (!externalProgressGate.isActive) return false
        externalProgressGate.clear()
        if (state.completed) {
            layout.finishExternalBackProgress(true) { layout.listener?.onSwipeCompleted() }
        } else {
            layout.finishExternalBackProgress(false) {
                handleExternalBackProgressCancelSettled()
                layout.listener?.onSwipeCancelled()
            }
        }
        return true
    }

    internal fun handleExternalBackProgressCancelSettled() {
        externalProgressGate.clear()
        onExternalBackCancelSettled()
    }

    /** The back callback accepted the swipe: the transaction commits; the next scene resets the offset. */
    internal fun markSwipeBackCompletedBeforeNavigation() {
        swipeCompleted = true
        transactionGate.take()?.let(onPhysicalSceneCommitted)
    }

    internal fun restoreSwipeBackAfterRejectedCompletion() {
        layout.finishExternalBackProgress(false) {
            notifyPhysicalSceneRecovery()
            releaseSwipeBackGestureIfStable()
        }
    }

    internal fun notifyPhysicalSceneRecovery() {
        transactionGate.take()?.let(onPhysicalSceneRecovery)
    }

    /** Ends the gesture unless a completed swipe still waits for its scene to change. */
    internal fun releaseSwipeBackGestureIfStable() {
        if (swipeCompleted) return
        previousComposeView.visibility = View.INVISIBLE
        onSwipeBackGestureActiveChanged(false)
    }
}

/** A scene's content; a new revision of the same scene starts its content over. */
@Composable
internal fun SceneSlotContent(content: (@Composable () -> Unit)?, contentRevision: Long) {
    key(contentRevision) { content?.invoke() }
}
