/*
 * Captures every input of a scene update when it is built, so a later run passes exactly those
 * values to the container, whatever the container's state has become by then. The class holds no
 * logic of its own, and each run forwards the same captured values again.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

// Posted runnable that hands the captured scene state back to the container.
internal class SwipeBackComposeContainerDeferredRun(
    private val container: SwipeBackComposeContainer,
    private val generation: Long,
    private val sceneKey: Any,
    private val view: ComposeView,
    private val transition: SwipeBackSceneTransition,
    private val contentRevision: Long,
    private val progress: Float,
    private val outgoingView: ComposeView,
    private val backgroundColorArgb: Int,
    private val previousContentAvailable: Boolean,
    private val content: @Composable () -> Unit,
    private val callbackGeneration: Long,
) : Runnable {
    override fun run() {
        // Named arguments keep the same-typed pairs apart: generation and callbackGeneration are
        // both Long, and view and outgoingView are both ComposeView.
        container.runDeferredSceneUpdate(
            generation = generation,
            sceneKey = sceneKey,
            view = view,
            transition = transition,
            contentRevision = contentRevision,
            progress = progress,
            outgoingView = outgoingView,
            backgroundColorArgb = backgroundColorArgb,
            previousContentAvailable = previousContentAvailable,
            content = content,
            callbackGeneration = callbackGeneration,
        )
    }
}
