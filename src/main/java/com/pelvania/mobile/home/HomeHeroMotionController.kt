/*
 * Decides whether the home hero may run motion and asset work. The composable follows three
 * platform signals in Compose state: lifecycle resumed, window focus and touch exploration. Each
 * is seeded during composition and kept current by a listener that a DisposableEffect adds and
 * removes. Any change recomposes the caller, which runs resolveHomeHeroMotionState again; that
 * plain function folds the signals and the caller's flags into a HomeHeroMotionState.
 */
package com.pelvania.mobile.home

import android.content.Context
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun rememberHomeHeroMotionState(
    surfaceActive: Boolean,
    reducedMotion: Boolean,
    sceneTransitionActive: Boolean = false,
    prepareStaticPreviewAssets: Boolean = false,
    heroIdleMotionEnabled: Boolean,
    heroExpressionMotionEnabled: Boolean,
): HomeHeroMotionState {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val hostView = LocalView.current
    // Keyed on the owner, so a new lifecycle owner gets a fresh state seeded from its own current
    // state.
    val lifecycleResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val windowFocused = remember(hostView) {
        mutableStateOf(hostView.hasWindowFocus())
    }
    val accessibilityManager = remember(context) {
        // The safe cast leaves this null if the service is missing or of another type; touch
        // exploration is then treated as off.
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    }
    val touchExplorationEnabled = remember(accessibilityManager) {
        mutableStateOf(accessibilityManager?.isTouchExplorationEnabled == true)
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> lifecycleResumed.value = true
                // Pause, stop and destroy all clear the flag, while create and start leave it
                // unchanged; only resume sets it.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                -> lifecycleResumed.value = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Re-reads the state after registering, in case it changed between composition and this
        // effect running.
        lifecycleResumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(hostView) {
        val viewTreeObserver = hostView.viewTreeObserver
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            windowFocused.value = hasFocus
        }
        viewTreeObserver.addOnWindowFocusChangeListener(listener)
        windowFocused.value = hostView.hasWindowFocus()
        onDispose {
            // Removing a listener from a ViewTreeObserver that is no longer alive throws, so the
            // call is skipped once it has died.
            if (viewTreeObserver.isAlive) viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
    }

    DisposableEffect(accessibilityManager) {
        // With no manager there is nothing to listen to, so the flag is forced off and disposal
        // has no work.
        if (accessibilityManager == null) {
            touchExplorationEnabled.value = false
            return@DisposableEffect onDispose {}
        }
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            touchExplorationEnabled.value = enabled
        }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        touchExplorationEnabled.value = accessibilityManager.isTouchExplorationEnabled
        onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
    }

    return resolveHomeHeroMotionState(
        surfaceActive = surfaceActive,
        lifecycleResumed = lifecycleResumed.value,
        windowFocused = windowFocused.value,
        reducedMotion = reducedMotion,
        touchExplorationEnabled = touchExplorationEnabled.value,
        sceneTransitionActive = sceneTransitionActive,
        prepareStaticPreviewAssets = prepareStaticPreviewAssets,
        heroIdleMotionEnabled = heroIdleMotionEnabled,
        heroExpressionMotionEnabled = heroExpressionMotionEnabled,
    )
}

/**
 * Pure and free of Android calls, so it can be tested directly; window focus and touch exploration
 * default to the values that allow motion.
 */
internal fun resolveHomeHeroMotionState(
    surfaceActive: Boolean,
    lifecycleResumed: Boolean,
    reducedMotion: Boolean,
    sceneTransitionActive: Boolean = false,
    prepareStaticPreviewAssets: Boolean = false,
    heroIdleMotionEnabled: Boolean,
    heroExpressionMotionEnabled: Boolean,
    windowFocused: Boolean = true,
    touchExplorationEnabled: Boolean = false,
): HomeHeroMotionState {
    // Example: active, resumed and focused, but reducedMotion is true. That gives foregroundActive
    // true and motion false, and asset work stays on when no scene transition is running.
    val foregroundActive = surfaceActive && lifecycleResumed && windowFocused
    val dynamicPresentationAllowed =
        foregroundActive && !sceneTransitionActive && !reducedMotion && !touchExplorationEnabled
    return HomeHeroMotionState(
        assetWorkEnabled = (foregroundActive && !sceneTransitionActive) ||
            prepareStaticPreviewAssets,
        motionActive = dynamicPresentationAllowed,
        idleMotionEnabled = dynamicPresentationAllowed && heroIdleMotionEnabled,
        expressionMotionEnabled = dynamicPresentationAllowed && heroExpressionMotionEnabled,
        surfaceActive = surfaceActive,
        lifecycleResumed = lifecycleResumed,
        windowFocused = windowFocused,
        reducedMotion = reducedMotion,
        touchExplorationEnabled = touchExplorationEnabled,
        sceneTransitionActive = sceneTransitionActive,
    )
}
