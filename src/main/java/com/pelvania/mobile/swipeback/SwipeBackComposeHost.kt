/*
 * Hosts SwipeBackComposeContainer inside Compose. Each recomposition records the current and
 * previous scene contents in a registry by lane. AndroidView's update then passes the resulting
 * bindings to bindScenes, which recomposes only a scene whose key or revision changed. The factory
 * builds the container once, and its listener and callbacks read the latest lambdas through
 * updated state.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvania.mobile.app.MobileShellBackProgressBridge

/**
 * Shows [content] (the scene [sceneKey]) in a SwipeBackComposeContainer over [previousContent]
 * (the scene [previousSceneKey]). A completed swipe calls [onBack]; each swipe is a physical back
 * transaction with the id [onPhysicalBackTransactionStarted] gives, reported committed or
 * recovered. The container takes back progress from [progressBridge] while it is shown.
 */
@Composable
internal fun SwipeBackComposeHost(
    sceneKey: Any,
    previousSceneKey: Any?,
    previousContent: (@Composable () -> Unit)?,
    onBack: () -> Boolean,
    modifier: Modifier = Modifier,
    progressBridge: MobileShellBackProgressBridge? = null,
    onPhysicalBackTransactionStarted: () -> Long = NextTransactionIdProvider,
    onPhysicalSceneCommitted: (Long) -> Unit = SwipeBackComposeHostLambda4,
    onPhysicalSceneRecovery: (Long) -> Unit = SwipeBackComposeHostLambda5,
    onSwipeBackGestureActiveChanged: (Boolean) -> Unit = SwipeBackComposeHostLambda6,
    onExternalBackCancelSettled: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The container's ComposeViews take this composition as their parent, so scene content
    // composes under it and sees its composition locals.
    val parent = rememberCompositionContext()
    // The factory runs once, so the handlers it builds get these State holders rather than the
    // lambdas. A recomposition with new callbacks then reaches the existing container without
    // rebuilding it.
    val startedState = rememberUpdatedState(onPhysicalBackTransactionStarted)
    val gestureState = rememberUpdatedState(onSwipeBackGestureActiveChanged)
    val backState = rememberUpdatedState(onBack)
    val committedState = rememberUpdatedState(onPhysicalSceneCommitted)
    val recoveryState = rememberUpdatedState(onPhysicalSceneRecovery)
    val cancelSettledState = rememberUpdatedState(onExternalBackCancelSettled)
    val registry = remember { SwipeBackSceneContentRegistry() }
    // checkNotNull throws IllegalStateException if the registry returns no binding for the current
    // lane.
    val current = checkNotNull(registry.update(SwipeBackSceneContentLane.CURRENT, sceneKey, content))
    // Without a previous key this stays null; bindScenes then clears its previous key and turns
    // swiping off.
    val previous = previousSceneKey?.let { registry.update(SwipeBackSceneContentLane.PREVIOUS, it, previousContent) }
    // Entries under any other lane key are dropped, so only the bindings shown now stay in the
    // registry.
    registry.prune(
        setOfNotNull(
            registry.key(SwipeBackSceneContentLane.CURRENT, sceneKey),
            previous?.let { registry.key(SwipeBackSceneContentLane.PREVIOUS, previousSceneKey) },
        ),
    )
    AndroidView(
        factory = { context ->
            SwipeBackComposeContainer(context).also { container ->
                container.setParentCompositionContext(parent)
                container.layout.listener = SwipeBackListener(container, startedState, gestureState, backState)
                container.onPhysicalSceneCommitted = PhysicalSceneCommittedHandler(committedState)
                container.onPhysicalSceneRecovery = PhysicalSceneRecoveryHandler(recoveryState)
                container.onSwipeBackGestureActiveChanged = SwipeBackGestureActiveHandler(gestureState)
                container.onExternalBackCancelSettled = ExternalBackCancelSettledHandler(cancelSettledState)
                // The bridge is bound to the container here and unbound in onRelease, so back
                // progress reaches the container only while the view is in use.
                progressBridge?.bindWithResult(container, SwipeBackComposeContainerBindExternalBackProgressBridge11(container))
            }
        },
        modifier = modifier,
        onRelease = { container -> progressBridge?.unbind(container) },
        update = { container -> container.bindScenes(sceneKey, current, previousSceneKey, previous) },
    )
}
