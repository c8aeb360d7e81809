/*
 * Plays one voice clip at a time and exposes its key, position and duration as Compose state.
 * toggle resolves a playable source in a coroutine, then start prepares a new MediaPlayer
 * asynchronously and, once it is prepared, begins playback and a progress poll. stop clears all
 * state and releases the player. After release the scope is cancelled, so later toggles never
 * play.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ChatVoicePlaybackController {
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null
    private var resolveJob: Job? = null
    /**
     * SupervisorJob keeps one failed job from cancelling the scope; Main keeps state and player
     * calls on the main thread.
     */
    private val runtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var playingKey by mutableStateOf<String?>(null)
        private set
    var positionMs by mutableIntStateOf(0)
        private set
    var durationMs by mutableIntStateOf(0)
        private set

    fun toggle(
        context: Context,
        key: String,
        localFilePath: String?,
        signedUrl: String?,
        remoteHostHeader: String? = null,
    ) {
        // playingKey is set only after preparation, so a second tap while preparing starts a new
        // resolve instead of stopping.
        if (playingKey == key) {
            stop()
            return
        }
        // Only the latest toggle's resolve can reach start.
        resolveJob?.cancel()
        resolveJob = runtimeScope.launch {
            val source = resolveChatMediaPlayablePath(context, localFilePath, signedUrl, remoteHostHeader)
            start(key, source)
        }
    }

    fun release() {
        resolveJob?.cancel()
        runtimeScope.cancel()
        stop()
    }

    private fun start(key: String, source: String?) {
        stop()
        // A null source still stops the current clip.
        if (source == null) return
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnCompletionListener { stop() }
        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        player.setOnErrorListener { _, _, _ ->
            stop()
            true
        }
        val result = runCatching {
            player.setDataSource(source)
            player.setOnPreparedListener { prepared ->
                playingKey = key
                positionMs = 0
                durationMs = prepared.duration.coerceAtLeast(0)
                prepared.start()
                observeProgress(prepared)
            }
            player.prepareAsync()
        }
        // A failure in setDataSource or prepareAsync releases the new player.
        if (result.isFailure) stop()
    }

    private fun observeProgress(player: MediaPlayer) {
        progressJob?.cancel()
        progressJob = runtimeScope.launch {
            // The identity check ends the loop once stop or a new start replaces the player.
            while (isActive && mediaPlayer === player) {
                durationMs = player.duration.coerceAtLeast(0)
                positionMs = player.currentPosition.coerceAtLeast(0)
                // One last position is read before leaving when playback pauses or ends.
                if (!player.isPlaying) break
                delay(120)
            }
        }
    }

    private fun stop() {
        val player = mediaPlayer
        mediaPlayer = null
        playingKey = null
        progressJob?.cancel()
        progressJob = null
        positionMs = 0
        durationMs = 0
        player?.let {
            // Each call is guarded on its own, so a failing stop cannot skip release.
            runCatching { it.stop() }
            runCatching { it.reset() }
            runCatching { it.release() }
        }
    }
}
