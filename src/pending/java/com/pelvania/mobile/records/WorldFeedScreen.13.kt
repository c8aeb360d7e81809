package com.pelvania.mobile.records

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.chat.ChatMediaImagePreview
import com.pelvania.mobile.chat.ChatMediaVideoPreview
import java.io.File

// Looping video preview: picks a local file or remote URL, plays it muted on a loop and
// reacts to lifecycle and playback state.
@Composable
private fun WorldLoopingVideoPreview(
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String? = null,
    posterSignedUrl: String? = null,
    posterRemoteHostHeader: String? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholderLabel: String = "暂无视频预览",
    previewActive: Boolean = true,
    autoplay: Boolean = true,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val isSurfaceActive = LocalMobileSurfaceActive.current
    if (!isSurfaceActive || !previewActive) {
        Box(modifier = modifier.background(PairWorldPalette.screen))
        return
    }
    val previewModifier = remember(
        localAttachmentPath,
        signedUrl,
        remoteHostHeader,
        contentDescription,
        modifier,
        placeholderLabel,
    ) {
        modifier
    }
    val resolvedSource = remember(localAttachmentPath, signedUrl, remoteHostHeader) {
        when {
            // A non-blank local path takes precedence over the signed URL.
            !localAttachmentPath.isNullOrBlank() -> WorldResolvedVideoSource(
                uri = Uri.fromFile(File(localAttachmentPath)),
                headers = emptyMap(),
            )
            !signedUrl.isNullOrBlank() -> WorldResolvedVideoSource(
                uri = Uri.parse(signedUrl),
                headers = remoteHostHeader
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { mapOf("host" to it) }
                    .orEmpty(),
            )
            else -> null
        }
    }

    // With neither a local path nor a URL, the chat preview handles the placeholder.
    if (resolvedSource == null) {
        ChatMediaVideoPreview(
            localAttachmentPath = localAttachmentPath,
            signedUrl = signedUrl,
            remoteHostHeader = remoteHostHeader,
            contentDescription = contentDescription,
            modifier = previewModifier,
            placeholderLabel = placeholderLabel,
        )
        return
    }

    var videoView by remember(resolvedSource) { mutableStateOf<VideoView?>(null) }
    var playbackReady by remember(resolvedSource) { mutableStateOf(false) }

    // Stops the old view when the source changes or this preview leaves composition, so a replaced
    // source does not keep playing in the background.
    DisposableEffect(resolvedSource) {
        onDispose {
            videoView?.stopPlayback()
            playbackReady = false
        }
    }

    // Keyed on videoView so the observer is registered again once the factory publishes the view;
    // until then lifecycle events are ignored.
    DisposableEffect(lifecycleOwner, videoView, autoplay) {
        val observer = LifecycleEventObserver { _, event ->
            val view = videoView ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> {
                    if (autoplay && !view.isPlaying) {
                        view.start()
                    }
                }
                // Paused on pause or stop and resumed on start or resume only when autoplay is on.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> view.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Poster or fallback preview sits beneath the video until the first prepare succeeds, and
    // again after an error.
    Box(modifier = modifier) {
        if (!playbackReady) {
            if (!posterSignedUrl.isNullOrBlank()) {
                ChatMediaImagePreview(
                    localAttachmentPath = null,
                    signedUrl = posterSignedUrl,
                    remoteHostHeader = posterRemoteHostHeader,
                    contentDescription = contentDescription,
                    modifier = Modifier.matchParentSize(),
                    placeholderLabel = placeholderLabel,
                )
            } else {
                ChatMediaVideoPreview(
                    localAttachmentPath = localAttachmentPath,
                    signedUrl = signedUrl,
                    remoteHostHeader = remoteHostHeader,
                    contentDescription = contentDescription,
                    modifier = Modifier.matchParentSize(),
                    placeholderLabel = placeholderLabel,
                )
            }
        }

        AndroidView(
            factory = { previewContext ->
                VideoView(previewContext).apply {
                    // The tag records which source this view loaded, so update can tell when it
                    // must reload.
                    tag = resolvedSource
                    videoView = this
                    setOnPreparedListener { player ->
                        playbackReady = true
                        // Prepared playback loops muted.
                        player.isLooping = true
                        player.setVolume(0f, 0f)
                        if (autoplay) {
                            start()
                        }
                    }
                    setOnCompletionListener {
                        seekTo(0)
                        if (autoplay) {
                            start()
                        }
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog; the placeholder stays visible instead.
                    setOnErrorListener { _, _, _ ->
                        playbackReady = false
                        true
                    }
                    setVideoPreviewSource(resolvedSource.uri, resolvedSource.headers)
                }
            },
            // Nearly transparent until prepared so the placeholder underneath stays visible.
            modifier = Modifier
                .matchParentSize()
                .alpha(if (playbackReady) 1f else 0.02f),
            update = { view ->
                if (view.tag != resolvedSource) {
                    // New source: hide the video, retag and reload; the prepared listener reveals
                    // it again.
                    playbackReady = false
                    view.tag = resolvedSource
                    view.setVideoPreviewSource(resolvedSource.uri, resolvedSource.headers)
                }
                view.setOnPreparedListener { player ->
                    playbackReady = true
                    player.isLooping = true
                    player.setVolume(0f, 0f)
                    if (autoplay) {
                        view.start()
                    }
                }
                view.setOnCompletionListener {
                    view.seekTo(0)
                    if (autoplay) {
                        view.start()
                    }
                }
                view.setOnErrorListener { _, _, _ ->
                    playbackReady = false
                    true
                }
                if (autoplay && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !view.isPlaying && playbackReady) {
                    view.start()
                } else if (!autoplay && view.isPlaying) {
                    view.pause()
                }
            },
        )
    }
}
