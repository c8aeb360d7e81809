/*
 * Decides which call video goes on the large stage and which in the small preview, then draws both
 * with LiveKit renderers inside a Compose box. NativeCallVideoStage reads the room and RTC state
 * from RtcClientBridge and finds each side's camera track. It then asks
 * resolveNativeCallVideoStageLayout for the two surfaces and resolveNativeCallVideoRendererConfig
 * for how to render each one. VideoStageShell draws a placeholder, the video, the chips and the
 * preview from those results. Each renderer view is attached to the room and to its track by
 * effects that undo that work in reverse when the view leaves composition.
 */
package com.pelvania.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondMediaScrim
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.call.RtcClientBridge
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import livekit.org.webrtc.RendererCommon

/**
 * A pure function, so it can be tested without Compose. It returns the surface for the large
 * stage, the surface for the preview and, in one case, true to ask for the remote placeholder.
 */
fun resolveNativeCallVideoStageLayout(
    preferLocalPrimary: Boolean,
    hasLocalVideoTrack: Boolean,
    hasRemoteVideoTrack: Boolean,
    remoteVideoAvailable: Boolean,
    cameraOn: Boolean,
): NativeCallVideoStageLayout {
    // Local video counts as visible only when the camera is on and a camera track exists, so
    // switching the camera off drops local video from both slots.
    val localVideoVisible = cameraOn && hasLocalVideoTrack
    // Asking for local-first does nothing unless local video is visible. With the camera off,
    // control falls through to the remote-first order below.
    if (preferLocalPrimary && localVideoVisible) {
        return NativeCallVideoStageLayout(
            NativeCallVideoSurface.LOCAL,
            if (hasRemoteVideoTrack) NativeCallVideoSurface.REMOTE else NativeCallVideoSurface.NONE,
        )
    }
    // Checks run in order: a remote track, then remote video known but with no track yet, then
    // local only, then nothing. For example, no remote track, remoteVideoAvailable true and a
    // local track with the camera on gives (NONE, LOCAL, true): the stage shows the placeholder
    // and local video sits in the preview.
    return when {
        hasRemoteVideoTrack -> NativeCallVideoStageLayout(
            NativeCallVideoSurface.REMOTE,
            if (localVideoVisible) NativeCallVideoSurface.LOCAL else NativeCallVideoSurface.NONE,
        )
        // Remote video is expected but has no track yet, so the stage stays empty and the third
        // argument, true, asks for the placeholder instead of the plain waiting text.
        remoteVideoAvailable -> NativeCallVideoStageLayout(
            NativeCallVideoSurface.NONE,
            if (localVideoVisible) NativeCallVideoSurface.LOCAL else NativeCallVideoSurface.NONE,
            true,
        )
        localVideoVisible -> NativeCallVideoStageLayout(NativeCallVideoSurface.LOCAL, NativeCallVideoSurface.NONE)
        else -> NativeCallVideoStageLayout(NativeCallVideoSurface.NONE, NativeCallVideoSurface.NONE)
    }
}

fun resolveNativeCallVideoRendererConfig(
    surface: NativeCallVideoSurface,
    videoTrackRevision: Long,
): NativeCallVideoRendererConfig {
    // NONE always gets the fixed pair (true, 0L), so an empty slot never rebuilds its renderer
    // when the revision changes.
    if (surface == NativeCallVideoSurface.NONE) {
        return NativeCallVideoRendererConfig(true, 0L)
    }
    // LOCAL passes true and REMOTE passes false as the first value. Both carry the current
    // revision, so a revision bump rebuilds that slot's renderer.
    return NativeCallVideoRendererConfig(surface == NativeCallVideoSurface.LOCAL, videoTrackRevision)
}

/**
 * Draws the video stage only when the overlay state asks for it. Fixed top and bottom insets keep
 * the stage between the call header and the controls, and the status label follows cameraOn.
 */
@Composable
fun NativeCallVideoOverlay(
    overlayState: MobileShellCallOverlayState,
    rtcClientBridge: RtcClientBridge,
) {
    if (!overlayState.shouldShowVideoStage) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = ListenBondSpacing.xl3,
                top = 104.dp,
                end = ListenBondSpacing.xl3,
                bottom = 188.dp,
            ),
    ) {
        NativeCallVideoStage(
            rtcClientBridge = rtcClientBridge,
            modifier = Modifier.fillMaxSize(),
            cameraOn = overlayState.cameraOn,
            statusLabel = if (overlayState.cameraOn) "视频通话" else "摄像头已关闭",
        )
    }
}

/**
 * Connects the bridge's flows to the stage. While there is no room or the room is not connected,
 * it draws the shell with no tracks, which shows the placeholder.
 */
@Composable
fun NativeCallVideoStage(
    rtcClientBridge: RtcClientBridge,
    modifier: Modifier = Modifier,
    cameraOn: Boolean = true,
    counterpartName: String? = null,
    statusLabel: String? = null,
    framed: Boolean = true,
    showStageChips: Boolean = true,
    stageVariant: NativeCallVideoStageVariant = NativeCallVideoStageVariant.DEFAULT,
    selfPreviewAlignment: Alignment = Alignment.BottomEnd,
    onStageTap: (() -> Unit)? = null,
) {
    val roomState by rtcClientBridge.roomState.collectAsState()
    val rtcState by rtcClientBridge.rtcState.collectAsState()
    // The delegated state is copied into a local val so Kotlin can smart-cast it to non-null after
    // the check below.
    val room = roomState
    if (room == null || !rtcState.roomConnected) {
        VideoStageShell(
            modifier = modifier,
            cameraOn = cameraOn,
            counterpartName = counterpartName,
            statusLabel = statusLabel,
            framed = framed,
            showStageChips = showStageChips,
            stageVariant = stageVariant,
            selfPreviewAlignment = selfPreviewAlignment,
            onStageTap = onStageTap,
        )
        return
    }

    // Collects the room's remoteParticipants property as a flow. It starts from the current map so
    // the first frame is not empty.
    val remoteParticipants by room::remoteParticipants.flow
        .collectAsState(initial = room.remoteParticipants)
    val remoteParticipant = remember(remoteParticipants) {
        // Only the first remote participant in the map's order is used. Any other participants get
        // no video here.
        remoteParticipants.values.firstOrNull()
    }
    // Each increase in the revision re-runs both track lookups and, through the renderer configs,
    // builds new renderer views.
    val videoTrackRevision = rtcState.videoTrackRevision
    val localVideoTrack = rememberParticipantCameraTrack(room.localParticipant, videoTrackRevision)
    val remoteVideoTrack = rememberParticipantCameraTrack(remoteParticipant, videoTrackRevision)
    // Remote video counts as available when the bridge reports a subscription even though no track
    // was found yet. That case leads to the remote placeholder.
    val remoteVideoAvailable = remoteVideoTrack != null || rtcState.remoteVideoSubscribed
    // The focus is keyed on the room sid, so a new room starts with remote on the main stage.
    var stageFocus by remember(room.sid) { mutableStateOf(NativeCallVideoStageFocus.REMOTE) }
    // The layout is worked out again only when one of its five inputs changes.
    val layout = remember(
        stageFocus,
        localVideoTrack,
        remoteVideoTrack,
        remoteVideoAvailable,
        cameraOn,
    ) {
        resolveNativeCallVideoStageLayout(
            preferLocalPrimary = stageFocus == NativeCallVideoStageFocus.LOCAL,
            hasLocalVideoTrack = localVideoTrack != null,
            hasRemoteVideoTrack = remoteVideoTrack != null,
            remoteVideoAvailable = remoteVideoAvailable,
            cameraOn = cameraOn,
        )
    }
    // A swap needs both camera tracks; cameraOn is not checked here. Both the double tap and the
    // preview click use this flag.
    val canSwapPrimarySurface = localVideoTrack != null && remoteVideoTrack != null
    // Each surface maps to its track. NONE, or a surface whose track is null, gives null, and the
    // shell then shows the placeholder for that slot.
    val primaryVideoTrack = when (layout.primarySurface) {
        NativeCallVideoSurface.REMOTE -> remoteVideoTrack
        NativeCallVideoSurface.LOCAL -> localVideoTrack
        NativeCallVideoSurface.NONE -> null
    }
    val overlayVideoTrack = when (layout.secondarySurface) {
        NativeCallVideoSurface.REMOTE -> remoteVideoTrack
        NativeCallVideoSurface.LOCAL -> localVideoTrack
        NativeCallVideoSurface.NONE -> null
    }
    VideoStageShell(
        modifier = modifier,
        room = room,
        track = primaryVideoTrack,
        overlayTrack = overlayVideoTrack,
        remoteVideoAvailable = remoteVideoAvailable,
        cameraOn = cameraOn,
        counterpartName = counterpartName,
        statusLabel = statusLabel,
        framed = framed,
        showStageChips = showStageChips,
        stageVariant = stageVariant,
        selfPreviewAlignment = selfPreviewAlignment,
        primarySurface = layout.primarySurface,
        overlaySurface = layout.secondarySurface,
        showRemotePlaceholder = layout.showRemotePlaceholder,
        videoTrackRevision = videoTrackRevision,
        canSwapPrimarySurface = canSwapPrimarySurface,
        onSwapPrimarySurface = {
            stageFocus = if (stageFocus == NativeCallVideoStageFocus.REMOTE) {
                NativeCallVideoStageFocus.LOCAL
            } else {
                NativeCallVideoStageFocus.REMOTE
            }
        },
        onStageTap = onStageTap,
    )
}

/**
 * Draws one stage: a placeholder or the main video, an optional scrim, the chips and the preview.
 * Every argument except modifier and cameraOn has a default, so the disconnected path can pass
 * only the labels.
 */
@Composable
private fun VideoStageShell(
    modifier: Modifier,
    room: Room? = null,
    track: VideoTrack? = null,
    overlayTrack: VideoTrack? = null,
    remoteVideoAvailable: Boolean = false,
    cameraOn: Boolean,
    counterpartName: String? = null,
    statusLabel: String? = null,
    framed: Boolean = true,
    showStageChips: Boolean = true,
    stageVariant: NativeCallVideoStageVariant = NativeCallVideoStageVariant.DEFAULT,
    selfPreviewAlignment: Alignment = Alignment.BottomEnd,
    primarySurface: NativeCallVideoSurface = NativeCallVideoSurface.NONE,
    overlaySurface: NativeCallVideoSurface = NativeCallVideoSurface.NONE,
    showRemotePlaceholder: Boolean = false,
    videoTrackRevision: Long = 0L,
    canSwapPrimarySurface: Boolean = false,
    onSwapPrimarySurface: (() -> Unit)? = null,
    onStageTap: (() -> Unit)? = null,
) {
    val colors = rememberListenBondColors()
    // Each config is remembered per surface and revision. Its revision then feeds the renderer
    // key, which decides when a view is rebuilt.
    val primaryRendererConfig = remember(primarySurface, videoTrackRevision) {
        resolveNativeCallVideoRendererConfig(primarySurface, videoTrackRevision)
    }
    val overlayRendererConfig = remember(overlaySurface, videoTrackRevision) {
        resolveNativeCallVideoRendererConfig(overlaySurface, videoTrackRevision)
    }
    // A blank or missing name falls back to a fixed label, so displayName is never empty.
    val displayName = counterpartName?.trim()?.takeIf { it.isNotEmpty() } ?: "视频通话"
    // The status uses the caller's label when it is not blank. Otherwise it picks one of two fixed
    // labels based on cameraOn.
    val displayStatus = statusLabel?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (cameraOn) "等待对方画面" else "摄像头已关闭"
    val initial = displayName.take(1).ifBlank { "T" }
    val compact = stageVariant == NativeCallVideoStageVariant.COMPACT_STRIP
    val stageShape = if (compact) ListenBondShapes.corner26 else ListenBondShapes.corner30
    // Double tap swaps the primary surface; a single tap goes to onStageTap, or swaps when there is none.
    val shellTap = if (canSwapPrimarySurface || onStageTap != null) {
        // The gesture detector is restarted when these keys change. Without the keys it would keep
        // calling the callbacks and flags it captured first.
        Modifier.pointerInput(canSwapPrimarySurface, onSwapPrimarySurface, onStageTap) {
            // Because a double-tap handler is set, a single tap reaches onTap only after the
            // double-tap timeout has passed.
            detectTapGestures(
                onDoubleTap = {
                    if (canSwapPrimarySurface) {
                        onSwapPrimarySurface?.invoke()
                    }
                },
                onTap = {
                    if (onStageTap != null) {
                        onStageTap()
                    } else if (canSwapPrimarySurface) {
                        onSwapPrimarySurface?.invoke()
                    }
                },
            )
        }
    } else {
        Modifier
    }
    // Compact and framed stages are both clipped and bordered; compact uses a fainter border. An
    // unframed stage only fills the background.
    val shellModifier = if (compact) {
        modifier
            .clip(stageShape)
            .background(colors.backgroundBottom)
            .border(ListenBondStroke.hairline, colors.glassBorder.copy(alpha = 0.18f), stageShape)
    } else if (framed) {
        modifier
            .clip(stageShape)
            .background(colors.backgroundBottom)
            .border(ListenBondStroke.hairline, colors.glassBorder.copy(alpha = 0.34f), stageShape)
    } else {
        modifier.background(colors.backgroundBottom)
    }
    Box(
        modifier = shellModifier.then(shellTap),
    ) {
        // The placeholder appears when there is no room or no main track. This covers the
        // disconnected path and a NONE main surface.
        if (room == null || track == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.chatSceneGlow.copy(alpha = 0.12f)),
            )
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = if (compact) 16.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(
                    modifier = Modifier.size(if (compact) 52.dp else 84.dp),
                    shape = CircleShape,
                    color = colors.moduleBackground.copy(alpha = 0.78f),
                    border = BorderStroke(ListenBondStroke.hairline, colors.moduleBorder.copy(alpha = 0.82f)),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = initial,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }
                Text(
                    text = displayName,
                    modifier = Modifier.padding(top = if (compact) 10.dp else 16.dp),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = if (compact) {
                        MaterialTheme.typography.bodyLarge
                    } else {
                        MaterialTheme.typography.titleMedium
                    },
                )
                // The placeholder flag wins over cameraOn, so remote video that is expected but
                // missing shows its own message even with the camera off.
                Text(
                    text = when {
                        showRemotePlaceholder -> "对方画面恢复中…"
                        cameraOn -> "正在连接对方画面"
                        else -> "你已关闭摄像头"
                    },
                    modifier = Modifier.padding(top = if (compact) 4.dp else 8.dp),
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = if (compact) {
                        MaterialTheme.typography.bodySmall
                    } else {
                        MaterialTheme.typography.bodyMedium
                    },
                )
            }
        } else {
            // Local video is mirrored like a selfie view. The renderer type and revision come from
            // the remembered config for the main surface.
            LiveKitVideoTrackRenderer(
                room = room,
                track = track,
                mirror = primarySurface == NativeCallVideoSurface.LOCAL,
                preferTextureRenderer = primaryRendererConfig.preferTextureRenderer,
                rendererRevision = primaryRendererConfig.rendererRevision,
                overlay = false,
                scalingType = when {
                    compact -> RendererCommon.ScalingType.SCALE_ASPECT_FILL
                    framed -> RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
                    else -> RendererCommon.ScalingType.SCALE_ASPECT_FILL
                },
                modifier = Modifier.fillMaxSize(),
            )
            // hasPrimaryVideoTrack is always true in this branch. The alpha is 0.16 with chips,
            // 0.08 when framed without chips, and 0 otherwise, in which case no scrim box is
            // added.
            val stageScrimAlpha = resolveNativeCallVideoStageScrimAlpha(
                hasPrimaryVideoTrack = true,
                showStageChips = showStageChips,
                framed = framed,
            )
            if (stageScrimAlpha > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(listenBondMediaScrim(colors, true).copy(alpha = stageScrimAlpha)),
                )
            }
        }
        // The three chips sit in the top-start, top-end and bottom-start corners and are drawn
        // above the video or the placeholder.
        if (showStageChips) {
            VideoStageChip(
                text = displayStatus,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = ListenBondSpacing.xl3, top = ListenBondSpacing.xl3),
            )
            VideoStageChip(
                text = if (cameraOn) "你的视频" else "摄像头关闭",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = ListenBondSpacing.xl3, end = ListenBondSpacing.xl3),
            )
            VideoStageChip(
                text = displayName,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = ListenBondSpacing.xl3, bottom = ListenBondSpacing.xl3),
            )
        }

        // The preview needs remote video to be available as well as a preview track. A lone local
        // track therefore never becomes a preview.
        if (room != null && remoteVideoAvailable && overlayTrack != null) {
            val previewShape = when {
                compact -> ListenBondShapes.corner18
                framed -> ListenBondShapes.corner24
                else -> ListenBondShapes.corner22
            }
            // The preview size depends on the variant: compact 68x92 dp, framed 124x168 dp,
            // otherwise 106x142 dp. It is placed at selfPreviewAlignment.
            Box(
                modifier = Modifier
                    .align(selfPreviewAlignment)
                    .padding(if (compact) 10.dp else if (framed) 16.dp else 18.dp)
                    .size(
                        width = if (compact) 68.dp else if (framed) 124.dp else 106.dp,
                        height = if (compact) 92.dp else if (framed) 168.dp else 142.dp,
                    )
                    .clip(previewShape)
                    .background(listenBondMediaScrim(colors))
                    .border(
                        ListenBondStroke.hairline,
                        colors.textPrimary.copy(alpha = if (compact) 0.16f else 0.12f),
                        previewShape,
                    )
                    .then(
                        if (canSwapPrimarySurface && onSwapPrimarySurface != null) {
                            // Clicking the preview swaps the two surfaces. This click handles taps
                            // inside the preview, and double taps elsewhere on the stage also
                            // swap.
                            Modifier.clickable(
                                role = Role.Button,
                                onClickLabel = "切换主画面",
                                onClick = onSwapPrimarySurface,
                            )
                        } else {
                            Modifier
                        },
                    ),
            ) {
                // overlay = true lets a SurfaceView renderer draw above the main SurfaceView. The
                // preview always uses balanced scaling.
                LiveKitVideoTrackRenderer(
                    room = room,
                    track = overlayTrack,
                    mirror = overlaySurface == NativeCallVideoSurface.LOCAL,
                    preferTextureRenderer = overlayRendererConfig.preferTextureRenderer,
                    rendererRevision = overlayRendererConfig.rendererRevision,
                    overlay = true,
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED,
                    modifier = Modifier.fillMaxSize(),
                )
                if (showStageChips) {
                    VideoStageChip(
                        text = if (overlaySurface == NativeCallVideoSurface.LOCAL) "你" else displayName,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(ListenBondSpacing.lg),
                    )
                }
            }
        }
    }
}

@Composable
private fun VideoStageChip(text: String, modifier: Modifier = Modifier) {
    val colors = rememberListenBondColors()
    Surface(
        modifier = modifier,
        shape = ListenBondShapes.full,
        color = colors.backgroundBottom.copy(alpha = 0.52f),
        border = BorderStroke(ListenBondStroke.hairline, colors.textPrimary.copy(alpha = 0.08f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(
                horizontal = ListenBondSpacing.lg,
                vertical = ListenBondSpacing.sm,
            ),
            color = colors.textPrimary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

@Composable
private fun LiveKitVideoTrackRenderer(
    room: Room,
    track: VideoTrack,
    mirror: Boolean,
    preferTextureRenderer: Boolean,
    rendererRevision: Long,
    overlay: Boolean,
    scalingType: RendererCommon.ScalingType,
    modifier: Modifier = Modifier,
) {
    // The key throws away the old renderer composable whenever the renderer type, the overlay flag
    // or the revision changes. Its effects then release the old view, and a new view is created
    // and attached.
    androidx.compose.runtime.key(preferTextureRenderer, overlay, rendererRevision) {
        if (preferTextureRenderer) {
            LiveKitTextureVideoTrackRenderer(
                room = room,
                track = track,
                mirror = mirror,
                scalingType = scalingType,
                modifier = modifier,
            )
        } else {
            LiveKitSurfaceVideoTrackRenderer(
                room = room,
                track = track,
                mirror = mirror,
                overlay = overlay,
                scalingType = scalingType,
                modifier = modifier,
            )
        }
    }
}

@Composable
private fun LiveKitSurfaceVideoTrackRenderer(
    room: Room,
    track: VideoTrack,
    mirror: Boolean,
    overlay: Boolean,
    scalingType: RendererCommon.ScalingType,
    modifier: Modifier = Modifier,
) {
    // The view is held in state so the effects below can key on it. They do nothing until the
    // factory stores the view, which triggers a recomposition that runs them with it.
    val rendererState = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                setEnableHardwareScaler(true)
                // Both the factory and update apply the z-order, scaling and mirror, so later
                // changes to these arguments reach the view that already exists.
                setZOrderMediaOverlay(overlay)
                setScalingType(scalingType)
                setMirror(mirror)
            }.also { rendererState.value = it }
        },
        update = { renderer ->
            rendererState.value = renderer
            renderer.setZOrderMediaOverlay(overlay)
            renderer.setScalingType(scalingType)
            renderer.setMirror(mirror)
        },
    )
    // The room initialises the renderer before frames arrive, and the renderer is released when
    // the room or the view changes. Because this effect is declared before the track effect, its
    // release runs after the track has removed the renderer.
    DisposableEffect(room, rendererState.value) {
        val renderer = rendererState.value
        if (renderer == null) {
            onDispose {}
        } else {
            room.initVideoRenderer(renderer)
            onDispose {
                renderer.release()
            }
        }
    }
    // Adds the renderer to the track, and removes it when the track or the view changes, so a
    // track never keeps a renderer that was dropped.
    DisposableEffect(track, rendererState.value) {
        val renderer = rendererState.value
        if (renderer == null) {
            onDispose {}
        } else {
            track.addRenderer(renderer)
            onDispose {
                track.removeRenderer(renderer)
            }
        }
    }
}

@Composable
private fun LiveKitTextureVideoTrackRenderer(
    room: Room,
    track: VideoTrack,
    mirror: Boolean,
    scalingType: RendererCommon.ScalingType,
    modifier: Modifier = Modifier,
) {
    val rendererState = remember { mutableStateOf<TextureViewRenderer?>(null) }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextureViewRenderer(context).apply {
                // An opaque texture view does no alpha blending. A TextureView draws within the
                // view hierarchy, so this path takes no z-order flag.
                setOpaque(true)
                setEnableHardwareScaler(true)
                setScalingType(scalingType)
                setMirror(mirror)
            }.also { rendererState.value = it }
        },
        update = { renderer ->
            rendererState.value = renderer
            renderer.setScalingType(scalingType)
            renderer.setMirror(mirror)
        },
    )
    // Follows the same init and release order as the surface renderer: the room initialises the
    // view before the track uses it.
    DisposableEffect(room, rendererState.value) {
        val renderer = rendererState.value
        if (renderer == null) {
            onDispose {}
        } else {
            room.initVideoRenderer(renderer)
            onDispose {
                renderer.release()
            }
        }
    }
    // The track effect is declared second, so its removeRenderer runs before release when the view
    // goes away.
    DisposableEffect(track, rendererState.value) {
        val renderer = rendererState.value
        if (renderer == null) {
            onDispose {}
        } else {
            track.addRenderer(renderer)
            onDispose {
                track.removeRenderer(renderer)
            }
        }
    }
}

/**
 * Returns a participant's camera track, or null when there is no participant or no camera video.
 * Because it is keyed only on the participant and the revision, tracks published later appear only
 * after the revision changes.
 */
@Composable
private fun rememberParticipantCameraTrack(
    participant: Participant?,
    videoTrackRevision: Long,
): VideoTrack? =
    remember(participant, videoTrackRevision) {
        // Takes the first publication whose source is CAMERA and whose track is a VideoTrack. A
        // screen share or a publication with no track yet is skipped.
        participant?.videoTrackPublications?.firstNotNullOfOrNull { (publication, track) ->
            (track as? VideoTrack)
                ?.takeIf { publication.source == Track.Source.CAMERA }
        }
    }

/**
 * Returns the strength of the dark layer over the main video: 0 with no track, 0.16 with chips,
 * 0.08 when framed without chips, and 0 otherwise.
 */
fun resolveNativeCallVideoStageScrimAlpha(
    hasPrimaryVideoTrack: Boolean,
    showStageChips: Boolean,
    framed: Boolean,
): Float {
    if (!hasPrimaryVideoTrack) {
        return 0f
    }
    return when {
        showStageChips -> 0.16f
        framed -> 0.08f
        else -> 0f
    }
}
