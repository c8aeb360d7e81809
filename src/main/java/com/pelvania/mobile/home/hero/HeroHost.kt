/*
 * Decodes a shell bitmap and an idle-face bitmap off the main thread, places a square figure in
 * the measured stage, and measures how much of the figure's shell core is visible on screen. Those
 * results become a HeroPolicy and geometry that a SideEffect pushes into HeroHostRuntime after
 * every composition, while an AndroidView hosts the HeroSceneView that draws runtime.frame. The
 * scene is bound to the runtime when the view is created and unbound before the view is released.
 * The frame driver runs only while rendering is active and a scene exists. A transparent Box over
 * the figure carries accessibility, key and touch input, all gated on inputActive. Decoded bitmaps
 * that are never published are recycled in the decode effect's finally block.
 */
package com.pelvania.mobile.home.hero

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect as AndroidRect
import android.view.KeyEvent as AndroidKeyEvent
import android.view.View
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvania.mobile.R
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private const val HeroReviewIntent = "hero_review"
private const val HeroReviewQuality = "hero_fx"
private const val HeroReviewSeed = "hero_seed"

/**
 * Convenience overload that fixes the surface, lifecycle, focus and accessibility inputs to their
 * most permissive values (surface active, resumed, focused, no reduced motion, no touch
 * exploration, no scene transition) and delegates to the full overload.
 */
@Composable
fun HeroHost(
    figureSize: Dp,
    figureOffsetY: Dp,
    assetWorkEnabled: Boolean,
    bodyMotionEnabled: Boolean,
    faceMotionEnabled: Boolean,
    decorativeMotionEnabled: Boolean,
    isScrolling: Boolean,
    protectedUiRects: List<HeroRect>,
    modifier: Modifier = Modifier,
) {
    HeroHost(
        figureSize = figureSize,
        figureOffsetY = figureOffsetY,
        assetWorkEnabled = assetWorkEnabled,
        bodyMotionEnabled = bodyMotionEnabled,
        faceMotionEnabled = faceMotionEnabled,
        surfaceActivePolicy = true,
        lifecycleResumed = true,
        windowFocused = true,
        reducedMotion = false,
        touchExplorationEnabled = false,
        sceneTransitionActive = false,
        decorativeMotionEnabled = decorativeMotionEnabled,
        isScrolling = isScrolling,
        protectedUiRects = protectedUiRects,
        modifier = modifier,
    )
}

@Composable
fun HeroHost(
    figureSize: Dp,
    figureOffsetY: Dp,
    assetWorkEnabled: Boolean,
    bodyMotionEnabled: Boolean,
    faceMotionEnabled: Boolean,
    surfaceActivePolicy: Boolean,
    lifecycleResumed: Boolean,
    windowFocused: Boolean,
    reducedMotion: Boolean,
    touchExplorationEnabled: Boolean,
    sceneTransitionActive: Boolean,
    decorativeMotionEnabled: Boolean,
    isScrolling: Boolean,
    protectedUiRects: List<HeroRect>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val systemAnimationEnabled = heroSystemAnimatorsEnabled()
    val providedRuntimeOptions = LocalHeroRuntimeOptions.current
    // Options are resolved again when the context or the provided options change, but the runtime
    // below is remembered without keys and keeps its first options; later quality changes reach it
    // only through updateQuality in the SideEffect.
    val runtimeOptions = remember(context, providedRuntimeOptions) {
        resolveHeroHostOptions(context, providedRuntimeOptions)
    }
    val runtime = remember { HeroHostRuntime(context.applicationContext, runtimeOptions) }
    val debugFrameInputActive = runtimeOptions.debugFrameInput != null
    val heroPreferenceStore = remember(context) { HeroPreferenceStore.fromContext(context) }
    val deviceMotionEnabled by rememberHeroDeviceMotionEnabled(heroPreferenceStore)
    val sceneState = remember { mutableStateOf<HeroSceneView?>(null) }
    var scene by sceneState
    var stageSize by remember { mutableStateOf(IntSize.Zero) }
    var visibleLeftPx by remember { mutableStateOf(0f) }
    var visibleRightPx by remember { mutableStateOf(0f) }
    var visibleTopPx by remember { mutableStateOf(0f) }
    var visibleHeightPx by remember { mutableStateOf(0f) }
    var visibleBottomPx by remember { mutableStateOf(0f) }
    // Figure size and offset are rounded to whole pixels, so geometry and the sample size below
    // see integer values.
    val figureSizePx = with(density) { figureSize.toPx().roundToInt() }
    val figureOffsetPx = with(density) { figureOffsetY.toPx().roundToInt() }
    // Largest power-of-two sample size that keeps the 1024px shell source
    // at least 7/8 of the figure size.
    val shellSampleSize = remember(figureSizePx) {
        // Worked example: figureSizePx 300 gives a target of 263; 1024/2 = 512 is at least 263, so
        // the sample size becomes 2; 1024/4 = 256 is below 263, so the loop stops and the shell
        // decodes at about 512px.
        val targetShellSize = (figureSizePx * 0.875f).roundToInt().coerceAtLeast(1)
        var sampleSize = 1
        while (1024 / (sampleSize * 2) >= targetShellSize) {
            sampleSize *= 2
        }
        sampleSize
    }
    val resources = context.resources
    val geometry = remember(
        stageSize,
        figureSizePx,
        figureOffsetPx,
        density.density,
        protectedUiRects,
    ) {
        // The figure is centred horizontally and bottom-aligned to the stage, then pushed down by
        // the offset. For a 1080x800 stage, a 600px figure and a 40px offset, the rect is 240..840
        // horizontally and 240..840 vertically. Geometry stays null until the stage is measured,
        // which keeps renderReady false.
        if (stageSize.width > 0 && stageSize.height > 0 && figureSizePx > 0) {
            val bodyLeft = ((stageSize.width - figureSizePx) / 2f).roundToInt().toFloat()
            val bodyTop = (stageSize.height - figureSizePx + figureOffsetPx).toFloat()
            val bodyRight = bodyLeft + figureSizePx
            val bodyBottom = bodyTop + figureSizePx
            HeroSceneGeometry(
                sceneWidthPx = stageSize.width,
                sceneHeightPx = stageSize.height,
                density = density.density,
                figureRectPx = HeroRect(bodyLeft, bodyTop, bodyRight, bodyBottom),
                protectedUiRectsPx = protectedUiRects,
            )
        } else {
            null
        }
    }
    // Fraction of the shell core that lies inside the visible bounds.
    val occlusionRatio = remember(
        geometry,
        visibleLeftPx,
        visibleRightPx,
        visibleTopPx,
        visibleHeightPx,
        visibleBottomPx,
    ) {
        // The rig's shell-core bounds are scaled from source pixels to figure pixels with one
        // factor for both axes, then intersected with the visible bounds, which are in host-local
        // pixels. For example, a core 100px tall whose lower half falls below the visible bottom
        // yields 0.5. A null geometry yields 0, which makes figureVisible false.
        geometry?.let {
            val shellCoreAlpha = HeroFaceRig.default.shellCoreAlphaBoundsPx
            val sx = it.figureRectPx.width / HeroFaceRig.default.sourceShellSizePx
            val shellLeft = it.figureRectPx.left + shellCoreAlpha.left * sx
            val shellTop = it.figureRectPx.top + shellCoreAlpha.top * sx
            val shellRight = it.figureRectPx.left + shellCoreAlpha.right * sx
            val shellBottom = it.figureRectPx.top + shellCoreAlpha.bottom * sx
            val visibleIntersection = max(
                0f,
                min(shellRight, visibleRightPx) - max(shellLeft, visibleLeftPx),
            ) * max(
                0f,
                min(shellBottom, visibleBottomPx) - max(shellTop, visibleTopPx),
            )
            (
                visibleIntersection /
                    ((shellRight - shellLeft) * (shellBottom - shellTop))
                ).coerceIn(0f, 1f)
        } ?: 0f
    }
    var assets by remember { mutableStateOf<HeroAssets?>(null) }
    val assetsOwner = remember { HeroAssetsOwner() }
    var assetStatus by remember { mutableStateOf<HeroAssetStatus>(HeroAssetStatus.Loading) }
    var failedGeneration by remember { mutableStateOf<HeroAssetGeneration?>(null) }
    // Snapshot of the published assets read during this composition; the AndroidView update lambda
    // and the semantics use this value.
    val currentAssets = assets

    // Keys include figureSizePx, which is part of the generation compared with failedGeneration,
    // but a size change that keeps the same sample size and resources is skipped by the ready
    // check below without a new decode.
    LaunchedEffect(resources, figureSizePx, shellSampleSize, assetWorkEnabled) {
        val requestedGeneration = HeroAssetGeneration(resources, figureSizePx, shellSampleSize)
        // Skips the decode when asset work is off, the figure has no size, this exact generation
        // already failed (so a failure is not retried in a loop), or ready assets already match
        // these resources and this sample size.
        if (
            !assetWorkEnabled ||
            figureSizePx <= 0 ||
            failedGeneration == requestedGeneration ||
            (
                assets?.ready == true &&
                    assets?.resources === resources &&
                    assets?.sampleSize == shellSampleSize
                )
        ) {
            return@LaunchedEffect
        }
        // When ready assets are being replaced by a new decode, the status stays Ready so the UI
        // does not fall back to a loading state in the meantime.
        assetStatus = if (assets?.ready == true) {
            HeroAssetStatus.Ready
        } else {
            HeroAssetStatus.Loading
        }

        val cancelled = AtomicBoolean(false)
        // Holds the decode result from the moment the IO block produces it. If cancellation lands
        // between withContext returning and the assignment to loadedAssets, finally can still find
        // and recycle the bitmaps.
        val decodedAssets = AtomicReference<HeroAssets?>(null)
        // The cancelled flag is shared with the handler registered on this effect's Job and is
        // polled by the IO decode through shouldCancel between decode steps.
        val completionHandle = currentCoroutineContext()[Job]?.invokeOnCompletion(HeroCancellationHandle(cancelled))
        var loadedAssets: HeroAssets? = null
        try {
            loadedAssets = withContext(Dispatchers.IO) {
                decodeHeroAssets(resources, shellSampleSize) { cancelled.get() }
                    ?.also { decoded -> decodedAssets.set(decoded) }
            }
            // Cancelled after decoding, for example because a key changed; finally recycles the
            // unpublished result.
            if (!currentCoroutineContext().isActive) return@LaunchedEffect

            loadedAssets?.let { loaded ->
                val currentlyReady = assets?.ready == true &&
                    assets?.resources === resources &&
                    assets?.sampleSize == shellSampleSize
                // If matching ready assets appeared in the meantime, the new decode stays in
                // loadedAssets and decodedAssets, and finally recycles it.
                if (!currentlyReady) {
                    if (!assetsOwner.publish(loaded)) {
                        loadedAssets = null
                        decodedAssets.compareAndSet(loaded, null)
                        return@LaunchedEffect
                    }
                    assets = loaded
                    assetStatus = HeroAssetStatus.Ready
                    failedGeneration = null
                    // Ownership transferred only after publication succeeded.
                    loadedAssets = null
                    decodedAssets.compareAndSet(loaded, null)
                }
            }

            // A null here comes either from a successful publication, which leaves assets holding
            // these resources so no failure is recorded, or from a decode that returned null. In
            // the second case Failed is set only when nothing ready is shown, and recording the
            // generation stops the effect from retrying the same inputs.
            if (loadedAssets == null) {
                val stillCurrent = assets?.resources === resources
                if (!stillCurrent && assets?.ready != true) {
                    assetStatus = HeroAssetStatus.Failed
                    failedGeneration = requestedGeneration
                }
            }
        } finally {
            // Runs on success, failure and cancellation. Setting the flag stops any further
            // polling, and the identity check against assets keeps the currently displayed bitmaps
            // from being recycled.
            completionHandle?.dispose()
            cancelled.set(true)
            decodedAssets.getAndSet(null)?.let { abandoned ->
                if (assets !== abandoned) recycleUnpublished(abandoned)
            }
            loadedAssets?.let { abandoned ->
                if (assets !== abandoned) recycleUnpublished(abandoned)
            }
        }
    }

    val assetsReady = currentAssets?.ready == true
    val geometryReady = geometry != null
    val renderReady = assetsReady && geometryReady
    // A figure counts as visible only when the surface policy allows it and some part of the shell
    // core is on screen.
    val figureVisible = surfaceActivePolicy && occlusionRatio > 0f
    val motionPolicy = remember(
        lifecycleResumed,
        renderReady,
        figureVisible,
        windowFocused,
        reducedMotion,
        touchExplorationEnabled,
        sceneTransitionActive,
        bodyMotionEnabled,
        faceMotionEnabled,
        decorativeMotionEnabled,
        deviceMotionEnabled,
        debugFrameInputActive,
        occlusionRatio,
        systemAnimationEnabled,
    ) {
        HeroPolicy(
            renderReady,
            renderReady,
            figureVisible,
            lifecycleResumed,
            windowFocused,
            sceneTransitionActive,
            reducedMotion || !systemAnimationEnabled,
            touchExplorationEnabled,
            bodyMotionEnabled,
            faceMotionEnabled,
            decorativeMotionEnabled,
            deviceMotionEggsEnabled = deviceMotionEnabled,
            sensorReplayEnabled = debugFrameInputActive,
            visibleBodyFraction = occlusionRatio,
        )
    }
    // These gates use only the motion flags and the animator setting. The frame loop needs body or
    // face motion, while input needs face motion specifically.
    val bodyMotionActive = bodyMotionEnabled && systemAnimationEnabled
    val faceMotionActive = faceMotionEnabled && systemAnimationEnabled
    val renderActive = renderReady && figureVisible && (bodyMotionActive || faceMotionActive)
    val inputActive = renderReady && figureVisible && faceMotionActive

    // Runs after every successful composition, so the runtime always holds the latest policy,
    // geometry, scroll state and quality before the next frame.
    SideEffect {
        runtime.updateQuality(runtimeOptions.quality)
        runtime.update(motionPolicy, geometry, isScrolling)
    }

    // A change in renderActive or scene cancels this coroutine and relaunches it, so driver.run is
    // started only while rendering is active and a scene is bound.
    LaunchedEffect(renderActive, scene) {
        if (renderActive && scene != null) {
            runtime.driver.run(HeroFrameCallback(runtime))
        }
    }
    // Fires each time renderReady turns true, so the callback can run more than once if assets or
    // geometry drop and return.
    LaunchedEffect(renderReady) {
        if (renderReady) {
            runtimeOptions.onEngineReady?.invoke(runtime.engine)
        }
    }
    // Both keys are remembered without inputs, so disposal runs when HeroHost leaves composition,
    // with access to the scene state.
    DisposableEffect(runtime, assetsOwner) {
        HeroHostDisposable(runtime, assetsOwner, sceneState)
    }
    val view = LocalView.current
    // The runtime is unbound and the state cleared before the view is released, so no frame is
    // submitted to a released scene.
    val onReleaseScene: (HeroSceneView) -> Unit = { released ->
        runtime.bindScene(null)
        scene = null
        released.release()
    }
    Box(
        modifier = modifier
            .onSizeChanged { stageSize = it }
            .onGloballyPositioned { coordinates ->
                val rawBounds = coordinates.boundsInWindow()
                val visibleBounds = visibleBoundsInWindow(
                    coordinates = coordinates,
                    platformView = scene ?: view,
                    rootView = view,
                )
                if (visibleBounds.width > 0f && visibleBounds.height > 0f) {
                    visibleLeftPx = (visibleBounds.left - rawBounds.left)
                        .coerceIn(0f, rawBounds.width)
                    visibleRightPx = (visibleBounds.right - rawBounds.left)
                        .coerceIn(0f, rawBounds.width)
                    visibleTopPx = (visibleBounds.top - rawBounds.top)
                        .coerceIn(0f, rawBounds.height)
                    visibleBottomPx = (visibleBounds.bottom - rawBounds.top)
                        .coerceIn(0f, rawBounds.height)
                    visibleHeightPx = (visibleBottomPx - visibleTopPx)
                        .coerceAtLeast(0f)
                } else {
                    visibleLeftPx = 0f
                    visibleRightPx = 0f
                    visibleTopPx = 0f
                    visibleBottomPx = 0f
                    visibleHeightPx = 0f
                }
            },
    ) {
        AndroidView(
            factory = { factoryContext ->
                HeroSceneView(factoryContext).also { created ->
                    scene = created
                    runtime.bindScene(created)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { hero ->
                hero.bindAssets(currentAssets?.shell, currentAssets?.face, null)
                geometry?.let(hero::configureGeometry)
                hero.setFallbackVisible(
                    assetStatus == HeroAssetStatus.Failed && currentAssets?.ready != true,
                )
                hero.submitFrame(runtime.frame)
            },
            onRelease = onReleaseScene,
        )
        // Uses the same bottom-centre alignment, offset and size as the geometry rect, so this
        // input overlay covers exactly the drawn figure.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = figureOffsetY)
                .size(figureSize)
                .semantics {
                    contentDescription = "\u8046\u4f34\u5f62\u8c61"
                    // The state text is chosen in priority order: failure without ready assets,
                    // then not ready, then interactive, then static.
                    stateDescription = when {
                        assetStatus == HeroAssetStatus.Failed && currentAssets?.ready != true ->
                            "\u5f62\u8c61\u6682\u4e0d\u53ef\u7528"
                        !renderReady -> "\u6b63\u5728\u51c6\u5907"
                        inputActive -> "\u53ef\u4e92\u52a8"
                        else -> "\u9759\u6001\u5f62\u8c61"
                    }
                    // The button role and click action exist only while input is active, so
                    // accessibility services are offered an action only when the runtime can
                    // respond.
                    if (inputActive) {
                        role = Role.Button
                        onClick("\u4e0e\u8046\u4f34\u4e92\u52a8", HeroSemanticClick(runtime))
                    }
                }
                .onFocusChanged { focusState ->
                    if (!focusState.isFocused) {
                        // Losing focus cancels any key press in progress, so a later key-up cannot
                        // complete a click that started before the focus loss.
                        runtime.keyboard.cancel()
                    }
                }
                .onKeyEvent { keyEvent ->
                    val nativeEvent = keyEvent.nativeKeyEvent
                    val isActivationKey = nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER ||
                        nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_SPACE ||
                        nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER
                    // Other keys, and all keys while input is inactive, return false so other
                    // handlers can process them. Activation keys are consumed for every action,
                    // including ones other than down and up.
                    if (!inputActive || !isActivationKey) {
                        false
                    } else {
                        when (nativeEvent.action) {
                            AndroidKeyEvent.ACTION_DOWN -> runtime.keyboard.down(
                                nativeEvent.keyCode,
                                nativeEvent.repeatCount,
                            )
                            AndroidKeyEvent.ACTION_UP -> {
                                // Only a key-up that the keyboard tracker accepts, given the key
                                // code and cancel flag, becomes a click.
                                if (runtime.keyboard.up(
                                        nativeEvent.keyCode,
                                        nativeEvent.isCanceled,
                                    )
                                ) {
                                    runtime.keyboardClick()
                                }
                            }
                        }
                        true
                    }
                }
                .focusable(enabled = inputActive)
                .heroTouchInput(
                    enabled = inputActive,
                    sessionEpoch = runtime.engine.sessionEpoch,
                    gesture = runtime.touch,
                    onPress = runtime::press,
                    onTap = runtime::tap,
                ),
        )
    }
}

/**
 * Walks the ContextWrapper chain until it finds an Activity. It returns null on a context that is
 * not a wrapper, or on a wrapper whose base is itself, which would otherwise loop forever.
 */
private fun heroHostActivity(context: Context): Activity? {
    var current = context
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        val baseContext = current.baseContext
        if (baseContext === current) return null
        current = baseContext
    }
    return current
}

/**
 * Reads the global animator setting at call time; HeroHost sees a change only when it recomposes.
 */
fun heroSystemAnimatorsEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

/**
 * Narrows the node's window bounds by each attached ancestor's bounds, then the platform view's
 * global visible rect, then the window's visible display frame. Any step that leaves an empty area
 * returns Rect.Zero.
 */
private fun visibleBoundsInWindow(
    coordinates: LayoutCoordinates,
    platformView: View,
    rootView: View,
): Rect {
    var visibleBounds = coordinates.boundsInWindow()
    var parent = coordinates.parentLayoutCoordinates
    while (parent != null && parent.isAttached) {
        visibleBounds = visibleBounds.intersectWithWindowBounds(parent.boundsInWindow())
        if (visibleBounds.width <= 0f || visibleBounds.height <= 0f) return Rect.Zero
        parent = parent.parentLayoutCoordinates
    }

    val globalVisibleRect = AndroidRect()
    if (!platformView.getGlobalVisibleRect(globalVisibleRect)) {
        return Rect.Zero
    }
    // getGlobalVisibleRect already reports root view coordinates, which match window coordinates,
    // so its rect is used without an origin shift.
    visibleBounds = visibleBounds.intersectWithWindowBounds(
        Rect(
            left = globalVisibleRect.left.toFloat(),
            top = globalVisibleRect.top.toFloat(),
            right = globalVisibleRect.right.toFloat(),
            bottom = globalVisibleRect.bottom.toFloat(),
        ),
    )
    if (visibleBounds.width <= 0f || visibleBounds.height <= 0f) return Rect.Zero

    // Clip to the window's visible display frame, converted to window coordinates.
    val popupFrame = AndroidRect()
    rootView.getWindowVisibleDisplayFrame(popupFrame)
    if (popupFrame.isEmpty) {
        return Rect.Zero
    }
    val rootWindowOrigin = IntArray(2)
    val rootScreenOrigin = IntArray(2)
    rootView.getLocationInWindow(rootWindowOrigin)
    rootView.getLocationOnScreen(rootScreenOrigin)
    // getWindowVisibleDisplayFrame reports screen coordinates, so subtracting the difference
    // between screen and window origins converts it to window coordinates.
    val popupScreenToWindowDx = rootScreenOrigin[0] - rootWindowOrigin[0]
    val popupScreenToWindowDy = rootScreenOrigin[1] - rootWindowOrigin[1]
    visibleBounds = visibleBounds.intersectWithWindowBounds(
        Rect(
            left = (popupFrame.left - popupScreenToWindowDx).toFloat(),
            top = (popupFrame.top - popupScreenToWindowDy).toFloat(),
            right = (popupFrame.right - popupScreenToWindowDx).toFloat(),
            bottom = (popupFrame.bottom - popupScreenToWindowDy).toFloat(),
        ),
    )
    return if (visibleBounds.width <= 0f || visibleBounds.height <= 0f) {
        Rect.Zero
    } else {
        visibleBounds
    }
}

/**
 * Plain rectangle intersection. With no overlap the result has zero or negative width or height,
 * which every caller checks.
 */
private fun Rect.intersectWithWindowBounds(other: Rect): Rect = Rect(
    left = max(left, other.left),
    top = max(top, other.top),
    right = min(right, other.right),
    bottom = min(bottom, other.bottom),
)

private fun decodeHeroResource(
    resources: Resources,
    resourceId: Int,
    options: BitmapFactory.Options? = null,
): Bitmap? {
    var bitmap: Bitmap? = null
    // Returns null when the resource is missing or decoding throws a runtime error. decodeResource
    // can also return null on its own, which passes through unchanged.
    return try {
        bitmap = BitmapFactory.decodeResource(resources, resourceId, options)
        // Prepare the pixels ahead of the first draw.
        bitmap?.prepareToDraw()
        bitmap
    } catch (_: Resources.NotFoundException) {
        bitmap?.recycle()
        null
    } catch (_: RuntimeException) {
        bitmap?.recycle()
        null
    }
}

// Decodes the shell and the idle face; any bitmap not handed out in the
// result is recycled before returning.
internal fun decodeHeroAssets(
    resources: Resources,
    shellSampleSize: Int,
    shouldCancel: () -> Boolean,
): HeroAssets? {
    var shell: Bitmap? = null
    var face: Bitmap? = null
    try {
        // Cancellation is polled before each decode and after each one. The shell is downsampled,
        // while the face decodes at full size.
        if (shouldCancel()) return null
        val shellTarget = BitmapFactory.Options().apply {
            inSampleSize = shellSampleSize
        }
        shell = decodeHeroResource(resources, R.drawable.pelvania_home_hero_shell_default, shellTarget)
        if (shell == null || shouldCancel()) {
            shell?.recycle()
            return null
        }
        face = decodeHeroResource(resources, R.drawable.pelvania_home_hero_idle_open)
        if (face != null && !shouldCancel()) {
            return HeroAssets(resources, shellSampleSize, shell, face)
        }
        shell.recycle()
        face?.recycle()
        return null
    } catch (cancellation: CancellationException) {
        shell?.recycle()
        face?.recycle()
        throw cancellation
    } catch (_: RuntimeException) {
        shell?.recycle()
        face?.recycle()
        return null
    } catch (error: Throwable) {
        shell?.recycle()
        face?.recycle()
        throw error
    }
}

/**
 * Returns the provided options unchanged; the context is not read.
 */
@Suppress("UNUSED_PARAMETER")
fun resolveHeroHostOptions(
    context: Context,
    provided: HeroRuntimeOptions,
): HeroRuntimeOptions = provided

/**
 * The isRecycled checks keep a bitmap that was already recycled from being recycled again, and
 * null bitmaps are skipped.
 */
internal fun recycleUnpublished(assets: HeroAssets) {
    assets.shell?.let { shell ->
        if (!shell.isRecycled) shell.recycle()
    }
    assets.face?.let { face ->
        if (!face.isRecycled) face.recycle()
    }
}
