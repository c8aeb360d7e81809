/*
 * Shows the home scene, which is driven by the route-active flag and the view model's state flow.
 * When the flag turns on, loading starts and its cleanup is handed to a disposable. The same flag
 * is copied into a remembered gate, and every tap path checks that gate at the moment of the tap.
 * Each new state is drawn by the header and also echoed to onStateChanged. Layout metrics are
 * derived from the box's constraints, and the hero box fills the height left between the header
 * and the module grid.
 */
package com.pelvania.mobile.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.home.hero.HeroHost

/**
 * The live home scene: the snapshot loaded by HomeViewModel, the animated companion and the
 * module entrances. Loading runs while the route surface is active and is cancelled when it
 * stops being active; entrance taps only act while it is active.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    routeSurfaceActive: Boolean,
    onOpenMemoryAlbum: () -> Unit = HomeScreenNoOp2,
    onOpenPelvaniaContract: () -> Unit = HomeScreenNoOp3,
    onOpenLifeCapsule: () -> Unit = HomeScreenNoOp4,
    onOpenLifeScreen: () -> Unit = HomeScreenNoOp5,
    onStateChanged: (HomeUiState) -> Unit = HomeScreenStateSink,
    contentBottomPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // The screen recomposes whenever the view model's flow emits a new state.
    val state by viewModel.state.collectAsState()
    // The effect is keyed on both the flag and the view model, so a change to either disposes the
    // previous disposable first. load is then called again on each switch to active.
    DisposableEffect(routeSurfaceActive, viewModel) {
        if (routeSurfaceActive) {
            viewModel.load()
        }
        HomeRouteActivityDisposable(routeSurfaceActive, viewModel)
    }
    // One gate instance survives recompositions. The tap callbacks read its active flag at tap
    // time instead of capturing a possibly stale routeSurfaceActive.
    val interactionGate = remember { HomeInteractionGate() }
    DisposableEffect(routeSurfaceActive, interactionGate) {
        // The flag is rewritten on every change of routeSurfaceActive. The exposure disposable
        // receives the same gate for its cleanup.
        interactionGate.active = routeSurfaceActive
        HomeModuleExposureDisposable(interactionGate)
    }
    // The effect relaunches only when the state differs by equals, so each distinct state is
    // reported once after composition.
    LaunchedEffect(state) {
        onStateChanged(state)
    }
    val palette = homeVisualPalette(rememberListenBondColors())
    // The pointerInput(Unit) block is never restarted, so it holds this State rather than the
    // lambda. Reading the State always gives the newest onOpenLifeScreen. The lambda returns
    // whether the gate was active.
    val heroTap = rememberUpdatedState { interactionGate.active.also { if (it) onOpenLifeScreen() } }
    // Idle and expression motion are both requested here, and reduced motion comes from the app's
    // motion profile.
    val motion = rememberHomeHeroMotionState(routeSurfaceActive, reducedMotion = rememberListenBondMotionProfile().reducedMotion, heroIdleMotionEnabled = true, heroExpressionMotionEnabled = true)
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The metrics are recomputed whenever the available size or the bottom padding changes.
        val metrics = homeScreenMetrics(maxWidth, maxHeight, contentBottomPadding)
        Column(
            modifier = Modifier.fillMaxSize().padding(top = metrics.contentTopPadding, bottom = metrics.contentBottomPadding),
            verticalArrangement = Arrangement.spacedBy(metrics.sectionSpacing),
        ) {
            HomeSnapshotHeader(state, palette)
            // weight(1f) gives the hero the height left after the header and grid, and
            // heroMinHeight stops it from collapsing on short screens.
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = metrics.heroMinHeight).weight(1f)) {
                HeroHost(
                    figureSize = metrics.heroPetSize,
                    figureOffsetY = metrics.heroPetOffsetY,
                    assetWorkEnabled = motion.assetWorkEnabled,
                    bodyMotionEnabled = motion.idleMotionEnabled,
                    faceMotionEnabled = motion.expressionMotionEnabled,
                    surfaceActivePolicy = motion.surfaceActive,
                    lifecycleResumed = motion.lifecycleResumed,
                    windowFocused = motion.windowFocused,
                    reducedMotion = motion.reducedMotion,
                    touchExplorationEnabled = motion.touchExplorationEnabled,
                    sceneTransitionActive = motion.sceneTransitionActive,
                    decorativeMotionEnabled = motion.motionActive,
                    isScrolling = false,
                    protectedUiRects = emptyList(),
                    modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = HeroTapOffsetHandler(heroTap)) }
                        .semantics { onClick(label = "瞬间", action = HeroTapAction(heroTap)) },
                )
            }
            // The gate is checked first. homeTapAction then picks the callback for the target and
            // returns a function, which is invoked immediately.
            HomeModuleGrid(metrics, palette, onOpen = { target ->
                if (interactionGate.active) {
                    homeTapAction(target, onOpenMemoryAlbum, onOpenPelvaniaContract, onOpenLifeCapsule, onOpenLifeScreen)()
                }
            })
        }
    }
}
