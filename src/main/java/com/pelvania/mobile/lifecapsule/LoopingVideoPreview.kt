/*
 * Resolves a clip source off the composition, then hosts a VideoView that loads it with its
 * headers, loops it and starts it once prepared. The resolved source, the view and the reported
 * duration live in remembered state, so the lifecycle observer, the dispose effect and the view's
 * update block all reach the same objects. Nothing is set up until the source is resolved and the
 * surface is active.
 */
package com.pelvania.mobile.lifecapsule

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelvania.mobile.app.LocalMobileSurfaceActive

/**
 * Plays a resolved clip in a loop, muted unless asked otherwise, while the mobile surface is
 * active. It pauses and resumes with the lifecycle and stops when it leaves the composition.
 */
@Composable
fun LoopingVideoPreview(
    source: LifeCapsuleResolvedVideoSource,
    modifier: Modifier = Modifier,
    useCenterCrop: Boolean = false,
    muted: Boolean = true,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on source, so a new source starts from null and nothing plays until the effect below
    // resolves it.
    val playbackSource = remember(source) { mutableStateOf<LifeCapsuleResolvedVideoSource?>(null) }
    val videoViewState = remember { mutableStateOf<VideoView?>(null) }
    val durationMsState = remember { mutableStateOf(0L) }
    LaunchedEffect(source) {
        playbackSource.value = loopingVideoSource(context, source)
        lifeCapsuleDebugLog(LoopingVideoSourceMessage(source, playbackSource))
    }
    val activeSource = playbackSource.value
    // Returning here drops the effects and the view below from the composition, so their dispose
    // steps run whenever the surface goes inactive.
    if (!LocalMobileSurfaceActive.current || activeSource == null) return
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The value is null until the factory has built the view, in which case the event
                // does nothing.
                Lifecycle.Event.ON_PAUSE -> videoViewState.value?.pause()
                Lifecycle.Event.ON_RESUME -> videoViewState.value?.start()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LoopingVideoPreviewObserverDisposeEffect(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) { LoopingVideoPreviewDisposeEffect(videoViewState, durationMsState) }
    AndroidView(
        modifier = modifier,
        factory = { viewContext -> VideoView(viewContext).also { videoViewState.value = it } },
        update = { view ->
            // A new source replaces the playing one; the same source keeps playing.
            if (view.tag != activeSource) {
                view.tag = activeSource
                view.setOnPreparedListener { player ->
                    player.isLooping = true
                    if (muted) player.setVolume(0f, 0f)
                    if (useCenterCrop) player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    durationMsState.value = player.duration.toLong()
                    lifeCapsuleDebugLog(LoopingVideoPreviewPrepared(activeSource, player, durationMsState))
                    view.start()
                }
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls a completion listener.
                view.setOnErrorListener { _, _, _ ->
                    lifeCapsuleDebugLog(LoopingVideoPreviewPlaybackFailed(activeSource))
                    true
                }
                // Set after the listeners so they are in place when preparation finishes; muted
                // and useCenterCrop are read only at that point.
                view.setVideoURI(Uri.parse(activeSource.uriString), activeSource.headers)
            }
        },
    )
}
