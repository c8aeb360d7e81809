/*
 * Builds Compose animation specs and content transforms whose durations, easings and offsets
 * depend on a motion profile taken from the system animator duration scale.
 * rememberListenBondMotionProfile uses a profile supplied through LocalListenBondMotionProfile if
 * there is one. Otherwise it reads the Settings.Global animator duration scale, watches it with a
 * ContentObserver, and maps it to a profile through listenBondMotionProfile. Every builder below
 * takes that profile and branches on reducedMotion, choosing tweens instead of springs, clamped
 * durations, smaller slide offsets and gentler alpha changes. The builders keep no state of their
 * own, so they are plain functions that can be called during composition.
 */
package com.pelvania.mobile.app

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset

/**
 * Durations for the two content-change transforms when motion is not reduced; with reduced motion
 * both use the profile's fadeDurationMs instead.
 */
private const val ListenBondContentChangeDurationMs = 380
private const val ListenBondHorizontalContentChangeDurationMs = 320

/**
 * A scale of 0.5 or lower, including 0 when animations are turned off, selects the first profile,
 * whose first argument is true. For example, 0.5 gives the reduced profile and 0.75 gives the full
 * one. The arguments are positional, so their order must match the ListenBondMotionProfile
 * constructor.
 */
fun listenBondMotionProfile(durationScale: Float): ListenBondMotionProfile {
    val reduced = durationScale <= 0.5f
    return if (reduced) {
        ListenBondMotionProfile(true, 100, 100, 70, 50, 70, 0.04f, 0.12f, 1f, 1f, 1500f, false)
    } else {
        ListenBondMotionProfile(false, 200, 200, 150, 120, 120, 0.06f, 0.16f, 0.985f, 1f, 1500f, true)
    }
}

/**
 * Cubic Bezier easing curves. The plain curve drives fades, control tweens, scene tweens and some
 * loops. The Enter curve drives page slide-ins and the Exit curve drives page slide-outs.
 */
val ListenBondMotionEasingEmphasized: CubicBezierEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
val ListenBondMotionEasingEmphasizedEnter: CubicBezierEasing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
val ListenBondMotionEasingEmphasizedExit: CubicBezierEasing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

@Composable
fun rememberListenBondSystemMotionProfile(): ListenBondMotionProfile {
    val context = LocalContext.current
    // Keyed on context, so a new context gets fresh state seeded with a single read of the current
    // scale; the observer below then keeps it current.
    val durationScale = remember(context) {
        mutableStateOf(listenBondAnimatorDurationScale(context))
    }

    // The handler is bound to the main looper, so onChange writes the Compose state on the main
    // thread and the composable recomposes with the new scale.
    DisposableEffect(context) {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            // The changed URI is ignored; the setting is simply read again through the same
            // fallback-to-1 helper.
            override fun onChange(selfChange: Boolean) {
                durationScale.value = listenBondAnimatorDurationScale(context)
            }
        }
        // If registration throws, registered is false, the profile stays at the initial reading,
        // and disposal skips unregistering an observer that was never added.
        val registered = runCatching {
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                observer
            )
            true
        }.getOrDefault(false)
        // Runs when context changes or the composable leaves composition, so each observer is
        // removed before a new one is registered for the next context.
        onDispose {
            if (registered) {
                runCatching { context.contentResolver.unregisterContentObserver(observer) }
            }
        }
    }

    // Reading durationScale.value here subscribes this composable to the state. The remember key
    // means a new profile object is built only when the scale actually changes.
    return remember(durationScale.value) {
        listenBondMotionProfile(durationScale.value)
    }
}

/**
 * A static local whose default of null means no override. Providing a different value recomposes
 * the whole subtree that reads it, which suits a value that rarely changes.
 */
val LocalListenBondMotionProfile = staticCompositionLocalOf<ListenBondMotionProfile?> { null }

@Composable
fun rememberListenBondMotionProfile(): ListenBondMotionProfile {
    // When a profile is provided, the system path is not called at all, so no settings observer is
    // registered.
    return LocalListenBondMotionProfile.current ?: rememberListenBondSystemMotionProfile()
}

/**
 * 1f is the fallback both when the setting is absent and when reading it throws, so a failure
 * yields the full-motion profile.
 */
fun listenBondAnimatorDurationScale(context: Context): Float {
    return runCatching {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        )
    }.getOrDefault(1f)
}

/**
 * Page slides use the profile's separate enter and exit durations, each paired with its own
 * emphasized curve.
 */
fun listenBondPageEnterAnimationSpec(profile: ListenBondMotionProfile): FiniteAnimationSpec<IntOffset> {
    return tween(profile.pageEnterDurationMs, easing = ListenBondMotionEasingEmphasizedEnter)
}

fun listenBondPageExitAnimationSpec(profile: ListenBondMotionProfile): FiniteAnimationSpec<IntOffset> {
    return tween(profile.pageExitDurationMs, easing = ListenBondMotionEasingEmphasizedExit)
}

fun listenBondFadeAnimationSpec(profile: ListenBondMotionProfile): FiniteAnimationSpec<Float> {
    return tween(profile.fadeDurationMs, easing = ListenBondMotionEasingEmphasized)
}

/**
 * Returns a DurationBasedAnimationSpec rather than a FiniteAnimationSpec, the type that repeatable
 * and infiniteRepeatable require for looping.
 */
fun <T> listenBondLoopAnimationSpec(
    profile: ListenBondMotionProfile,
    motion: ListenBondLoopMotion
): DurationBasedAnimationSpec<T> {
    return tween(listenBondLoopDurationMs(profile, motion), easing = listenBondLoopEasing(motion))
}

/**
 * Duration comes from the private overload below, which caps it for reduced motion; easing is
 * always the plain emphasized curve.
 */
fun <T> listenBondSceneAnimationSpec(
    profile: ListenBondMotionProfile,
    motion: ListenBondSceneMotion
): FiniteAnimationSpec<T> {
    return tween(listenBondSceneDurationMs(profile, motion), easing = ListenBondMotionEasingEmphasized)
}

/**
 * Reduced motion gets a fixed-length tween. Otherwise a spring whose length follows from its
 * damping and stiffness, not from a set duration.
 */
fun listenBondControlAnimationSpec(profile: ListenBondMotionProfile): FiniteAnimationSpec<Float> {
    return if (profile.reducedMotion) {
        tween(profile.controlDurationMs, easing = ListenBondMotionEasingEmphasized)
    } else {
        spring(
            dampingRatio = profile.controlSpringDampingRatio,
            stiffness = profile.controlSpringStiffness
        )
    }
}

/**
 * With reduced motion the caller's duration is ignored in favour of fadeDurationMs. Otherwise it
 * is clamped into Int range: 0 or negative becomes 1, and 5_000_000_000L becomes Int.MAX_VALUE.
 */
fun <T> listenBondTimedAnimationSpec(
    profile: ListenBondMotionProfile,
    durationMs: Long
): FiniteAnimationSpec<T> {
    return tween(
        durationMillis = if (profile.reducedMotion) {
            profile.fadeDurationMs
        } else {
            durationMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        },
        easing = ListenBondMotionEasingEmphasized
    )
}

/**
 * Overload without a motion argument, returning Long. With reduced motion it sets a floor of 100
 * ms, so a pageDurationMs of 70 becomes 100; otherwise pageDurationMs passes through unchanged.
 */
fun listenBondSceneDurationMs(profile: ListenBondMotionProfile): Long {
    return if (profile.reducedMotion) maxOf(100L, profile.pageDurationMs.toLong()) else profile.pageDurationMs.toLong()
}

private fun listenBondLoopDurationMs(
    profile: ListenBondMotionProfile,
    motion: ListenBondLoopMotion
): Int {
    // Base cycle length in milliseconds for each looping motion. The when is exhaustive, so adding
    // an enum entry forces a value here.
    val base = when (motion) {
        ListenBondLoopMotion.VOICE_WAVEFORM -> 900
        ListenBondLoopMotion.LIFE_SCREEN_PLAYBACK_WAVEFORM -> 820
        ListenBondLoopMotion.LIFE_SCREEN_RECORDING_WAVEFORM -> 760
        ListenBondLoopMotion.LIFE_SCREEN_RECORDING_PULSE -> 980
        ListenBondLoopMotion.CO_READING_WAVEFORM -> 720
        ListenBondLoopMotion.MEDIA_PULSE -> 1400
        ListenBondLoopMotion.CARET_BLINK -> 720
    }
    // Reduced motion lengthens short loops to at least one second: VOICE_WAVEFORM goes from 900 to
    // 1000, while MEDIA_PULSE stays at 1400.
    return if (profile.reducedMotion) maxOf(base, 1_000) else base
}

private fun listenBondLoopEasing(motion: ListenBondLoopMotion): Easing {
    // The waveform and recording loops use linear easing, so each cycle runs at constant speed;
    // the caret, co-reading and media-pulse loops use the emphasized curve.
    return when (motion) {
        ListenBondLoopMotion.CARET_BLINK -> ListenBondMotionEasingEmphasized
        ListenBondLoopMotion.VOICE_WAVEFORM,
        ListenBondLoopMotion.LIFE_SCREEN_RECORDING_WAVEFORM,
        ListenBondLoopMotion.LIFE_SCREEN_RECORDING_PULSE,
        ListenBondLoopMotion.LIFE_SCREEN_PLAYBACK_WAVEFORM -> LinearEasing
        ListenBondLoopMotion.CO_READING_WAVEFORM,
        ListenBondLoopMotion.MEDIA_PULSE -> ListenBondMotionEasingEmphasized
    }
}

/**
 * Private overload told apart by its motion parameter; it returns Int for tween.
 */
private fun listenBondSceneDurationMs(
    profile: ListenBondMotionProfile,
    motion: ListenBondSceneMotion
): Int {
    val base = when (motion) {
        ListenBondSceneMotion.PAIR_PAT_SEND -> 2_240
        ListenBondSceneMotion.PAIR_PAT_RESPONSE -> 2_460
        ListenBondSceneMotion.PAIR_MISS_SEND -> 2_080
        ListenBondSceneMotion.PAIR_MISS_RESPONSE -> 2_300
        ListenBondSceneMotion.PAIR_HUG_SEND -> 2_180
        ListenBondSceneMotion.PAIR_HUG_RESPONSE -> 2_600
        ListenBondSceneMotion.PAIR_ANGRY -> 1_960
        ListenBondSceneMotion.PAIR_DISLIKE -> 2_180
        ListenBondSceneMotion.PAIR_DEFAULT -> 2_160
        ListenBondSceneMotion.QUICK_FEEDBACK -> 110
        ListenBondSceneMotion.STANDARD_FEEDBACK -> 180
    }
    // Reduced motion caps each scene at pageDurationMs, so the roughly two-second pair scenes
    // shrink to the page duration. A feedback value below the cap, such as 110, is kept.
    return if (profile.reducedMotion) minOf(base, profile.pageDurationMs) else base
}

@OptIn(ExperimentalAnimationApi::class)
fun listenBondPageContentTransform(
    mode: ListenBondPageTransitionMode,
    profile: ListenBondMotionProfile
): ContentTransform {
    val pageOffsetFraction = profile.pageOffsetFraction
    // The lateral modes travel a fraction of the page offset. With pageOffsetFraction 0.1, that is
    // 0.062 for full motion and 0.072 for reduced motion.
    val lateralOffsetFraction = pageOffsetFraction * if (profile.reducedMotion) 0.72f else 0.62f
    // These values are passed as the fade start and target alphas of the enter and exit helpers;
    // no scale transition is built.
    val enterScale = if (profile.reducedMotion) 0.995f else 0.97f
    val exitScale = if (profile.reducedMotion) 0.99f else 0.96f
    val transform = when (mode) {
        // A positive enter offset starts the new page to the right, while the old page exits
        // leftward. BACKWARD swaps both signs.
        ListenBondPageTransitionMode.FORWARD -> {
            listenBondPageContentEnter(profile, enterScale, direction = 1, pageOffsetFraction) togetherWith
                listenBondPageContentExit(profile, exitScale, direction = -1, pageOffsetFraction)
        }
        ListenBondPageTransitionMode.BACKWARD -> {
            listenBondPageContentEnter(profile, enterScale, direction = -1, pageOffsetFraction) togetherWith
                listenBondPageContentExit(profile, exitScale, direction = 1, pageOffsetFraction)
        }
        ListenBondPageTransitionMode.LATERAL_FORWARD -> {
            listenBondPageContentEnter(profile, enterScale, direction = 1, lateralOffsetFraction) togetherWith
                listenBondPageContentExit(profile, exitScale, direction = -1, lateralOffsetFraction)
        }
        ListenBondPageTransitionMode.LATERAL_BACKWARD -> {
            listenBondPageContentEnter(profile, enterScale, direction = -1, lateralOffsetFraction) togetherWith
                listenBondPageContentExit(profile, exitScale, direction = 1, lateralOffsetFraction)
        }
        // STATIC only dims slightly, with no slide, so the swap is barely visible.
        ListenBondPageTransitionMode.STATIC -> {
            fadeIn(listenBondFadeAnimationSpec(profile), initialAlpha = 0.97f) togetherWith
                fadeOut(listenBondFadeAnimationSpec(profile), targetAlpha = 0.93f)
        }
    }
    // Builds a new ContentTransform from the chosen transform's enter, exit and z-index values.
    return ContentTransform(
        targetContentEnter = transform.targetContentEnter,
        initialContentExit = transform.initialContentExit,
        targetContentZIndex = transform.targetContentZIndex
    )
}

@OptIn(ExperimentalAnimationApi::class)
private fun listenBondPageContentEnter(
    profile: ListenBondMotionProfile,
    fadeStart: Float,
    direction: Int,
    pageOffsetFraction: Float
): EnterTransition {
    // The starting offset is the width times the fraction times the direction, truncated to an
    // Int. For example, 1080 × 0.1 × 1 gives 108 px.
    return slideInHorizontally(listenBondPageEnterAnimationSpec(profile)) { fullWidth ->
        (fullWidth * pageOffsetFraction * direction).toInt()
    } + fadeIn(listenBondFadeAnimationSpec(profile), initialAlpha = fadeStart)
}

@OptIn(ExperimentalAnimationApi::class)
private fun listenBondPageContentExit(
    profile: ListenBondMotionProfile,
    fadeStart: Float,
    direction: Int,
    pageOffsetFraction: Float
): androidx.compose.animation.ExitTransition {
    // The outgoing page travels only 0.38 of the enter distance. For example, 1080 × 0.1 × 0.38 ×
    // −1 = −41.04, which truncates to −41 px.
    return slideOutHorizontally(listenBondPageExitAnimationSpec(profile)) { fullWidth ->
        (fullWidth * pageOffsetFraction * 0.38f * direction).toInt()
    } + fadeOut(listenBondFadeAnimationSpec(profile), targetAlpha = fadeStart)
}

/**
 * Stacked variant. Forward modes set a z-index of 1, drawing the incoming page above the old one.
 * Backward modes set −1, drawing it beneath, so the departing top page makes the larger move (24%)
 * while the revealed page shifts only 5%.
 */
@OptIn(ExperimentalAnimationApi::class)
fun listenBondStackedPageContentTransform(
    mode: ListenBondPageTransitionMode,
    profile: ListenBondMotionProfile
): ContentTransform {
    val enterOffsetFraction = if (profile.reducedMotion) 0.18f else 0.22f
    val exitOffsetFraction = if (profile.reducedMotion) 0.03f else 0.04f
    val backwardEnterOffsetFraction = if (profile.reducedMotion) 0.04f else 0.05f
    val backwardExitOffsetFraction = if (profile.reducedMotion) 0.20f else 0.24f
    val lateralEnterOffsetFraction = if (profile.reducedMotion) 0.07f else 0.09f
    val lateralExitOffsetFraction = if (profile.reducedMotion) 0.02f else 0.03f
    return when (mode) {
        ListenBondPageTransitionMode.FORWARD -> ContentTransform(
            targetContentEnter = listenBondStackedPageContentEnter(profile, direction = 1, enterOffsetFraction),
            initialContentExit = listenBondStackedPageContentExit(profile, direction = -1, exitOffsetFraction),
            targetContentZIndex = 1f
        )
        ListenBondPageTransitionMode.BACKWARD -> ContentTransform(
            targetContentEnter = listenBondStackedPageContentEnter(profile, direction = -1, backwardEnterOffsetFraction),
            initialContentExit = listenBondStackedPageContentExit(profile, direction = 1, backwardExitOffsetFraction),
            targetContentZIndex = -1f
        )
        ListenBondPageTransitionMode.LATERAL_FORWARD -> ContentTransform(
            targetContentEnter = listenBondStackedPageContentEnter(profile, direction = 1, lateralEnterOffsetFraction),
            initialContentExit = listenBondStackedPageContentExit(profile, direction = -1, lateralExitOffsetFraction),
            targetContentZIndex = 1f
        )
        ListenBondPageTransitionMode.LATERAL_BACKWARD -> ContentTransform(
            targetContentEnter = listenBondStackedPageContentEnter(profile, direction = -1, lateralEnterOffsetFraction),
            initialContentExit = listenBondStackedPageContentExit(profile, direction = 1, lateralExitOffsetFraction),
            targetContentZIndex = -1f
        )
        // STATIC swaps content instantly, with no animation, at z-index 0.
        ListenBondPageTransitionMode.STATIC -> ContentTransform(
            targetContentEnter = EnterTransition.None,
            initialContentExit = ExitTransition.None,
            targetContentZIndex = 0f
        )
    }
}

@OptIn(ExperimentalAnimationApi::class)
private fun listenBondStackedPageContentEnter(
    profile: ListenBondMotionProfile,
    direction: Int,
    pageOffsetFraction: Float
): EnterTransition {
    // The fade starts close to fully opaque, so the slide carries most of the motion.
    return slideInHorizontally(listenBondPageEnterAnimationSpec(profile)) { fullWidth ->
        (fullWidth * pageOffsetFraction * direction).toInt()
    } + fadeIn(
        listenBondFadeAnimationSpec(profile),
        initialAlpha = if (profile.reducedMotion) 0.99f else 0.965f
    )
}

@OptIn(ExperimentalAnimationApi::class)
private fun listenBondStackedPageContentExit(
    profile: ListenBondMotionProfile,
    direction: Int,
    pageOffsetFraction: Float
): ExitTransition {
    // Unlike the non-stacked exit, the full fraction is used here with no 0.38 factor.
    return slideOutHorizontally(listenBondPageExitAnimationSpec(profile)) { fullWidth ->
        (fullWidth * pageOffsetFraction * direction).toInt()
    } + fadeOut(
        listenBondFadeAnimationSpec(profile),
        targetAlpha = if (profile.reducedMotion) 0.992f else 0.978f
    )
}

/**
 * Both halves share the profile's fade spec; the caller chooses the alphas.
 */
@OptIn(ExperimentalAnimationApi::class)
fun listenBondFadeContentTransform(
    profile: ListenBondMotionProfile,
    initialAlpha: Float,
    targetAlpha: Float
): ContentTransform {
    return fadeIn(
        listenBondFadeAnimationSpec(profile),
        initialAlpha = initialAlpha
    ) togetherWith fadeOut(
        listenBondFadeAnimationSpec(profile),
        targetAlpha = targetAlpha
    )
}

/**
 * With reduced motion, fadeDurationMs and the plain curve are used for both halves, and the
 * incoming content starts fully transparent regardless of initialAlpha. Otherwise the fixed 380 ms
 * is used with separate enter and exit curves.
 */
@OptIn(ExperimentalAnimationApi::class)
fun listenBondContentChangeTransform(
    profile: ListenBondMotionProfile,
    initialAlpha: Float = 0.12f,
    targetAlpha: Float = 0f
): ContentTransform {
    val durationMs = if (profile.reducedMotion) profile.fadeDurationMs else ListenBondContentChangeDurationMs
    val enterEasing = if (profile.reducedMotion) {
        ListenBondMotionEasingEmphasized
    } else {
        ListenBondMotionEasingEmphasizedEnter
    }
    val exitEasing = if (profile.reducedMotion) {
        ListenBondMotionEasingEmphasized
    } else {
        ListenBondMotionEasingEmphasizedExit
    }
    return fadeIn(
        tween(durationMs, easing = enterEasing),
        initialAlpha = if (profile.reducedMotion) 0f else initialAlpha
    ) togetherWith fadeOut(
        tween(durationMs, easing = exitEasing),
        targetAlpha = targetAlpha
    )
}

/**
 * By default the new content enters from +25% of its width and the old content leaves toward −25%.
 * At a width of 400, that means starting at 100 px and exiting to −100 px.
 */
@OptIn(ExperimentalAnimationApi::class)
fun listenBondHorizontalContentChangeTransform(
    profile: ListenBondMotionProfile,
    initialOffsetFraction: Float = 0.25f,
    targetOffsetFraction: Float = -0.25f,
    initialAlpha: Float = 0.12f,
    targetAlpha: Float = 0f
): ContentTransform {
    val durationMs = if (profile.reducedMotion) {
        profile.fadeDurationMs
    } else {
        ListenBondHorizontalContentChangeDurationMs
    }
    val enterEasing = if (profile.reducedMotion) {
        ListenBondMotionEasingEmphasized
    } else {
        ListenBondMotionEasingEmphasizedEnter
    }
    val exitEasing = if (profile.reducedMotion) {
        ListenBondMotionEasingEmphasized
    } else {
        ListenBondMotionEasingEmphasizedExit
    }
    // The + operator binds tighter than the infix togetherWith, so each slide combines with its
    // own fade before the enter and exit halves are paired.
    return slideInHorizontally(
        animationSpec = tween(durationMs, easing = enterEasing),
        initialOffsetX = { fullWidth -> (fullWidth * initialOffsetFraction).toInt() }
    ) + fadeIn(
        animationSpec = tween(durationMs, easing = enterEasing),
        initialAlpha = if (profile.reducedMotion) 0f else initialAlpha
    ) togetherWith slideOutHorizontally(
        animationSpec = tween(durationMs, easing = exitEasing),
        targetOffsetX = { fullWidth -> (fullWidth * targetOffsetFraction).toInt() }
    ) + fadeOut(
        animationSpec = tween(durationMs, easing = exitEasing),
        targetAlpha = targetAlpha
    )
}

/**
 * The same tween-or-spring choice as listenBondControlAnimationSpec, but generic, so it works for
 * any animated value type rather than only Float.
 */
fun <T> listenBondValueAnimationSpec(profile: ListenBondMotionProfile): FiniteAnimationSpec<T> {
    return if (profile.reducedMotion) {
        tween(profile.controlDurationMs, easing = ListenBondMotionEasingEmphasized)
    } else {
        spring(
            dampingRatio = profile.controlSpringDampingRatio,
            stiffness = profile.controlSpringStiffness
        )
    }
}
