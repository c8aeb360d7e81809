/*
 * Plays a recorded clip as a preview and exposes playback state to Compose. load decodes the
 * clip's Base64 audio into a cache file on the IO dispatcher, then prepares a MediaPlayer
 * asynchronously; the prepared callback starts playback and a ticker that polls position on the
 * main dispatcher. play, pause, togglePlayback and seekTo do nothing when no player is loaded.
 * releasePlayer resets all state, frees the player and deletes the cache file, so each load
 * replaces the previous clip. release cancels the scope the ticker runs in, so it belongs at the
 * end of the object's use.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

class CoReadingPreviewPlayer(private val context: Context) {
    var playing by mutableStateOf(false)
        private set
    var positionMs by mutableIntStateOf(0)
        private set
    var durationMs by mutableIntStateOf(0)
        private set
    var ready by mutableStateOf(false)
        private set

    private var mediaPlayer: MediaPlayer? = null
    private var tempFile: File? = null
    private var progressJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; after release cancels it,
     * any later launch is cancelled at once.
     */
    private val runtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    suspend fun load(clip: NativeCoReadingRecordedClip) {
        // Releasing first means a failed decode leaves no player rather than the old clip.
        releasePlayer()
        val file = writePreviewClipToCache(clip) ?: return
        val nextPlayer = MediaPlayer()
        tempFile = file
        mediaPlayer = nextPlayer
        nextPlayer.isLooping = shouldLoopCoReadingPreview()
        // Duration takes the larger of the player's and the clip's length, e.g. 4980 and 5000 give
        // 5000.
        nextPlayer.setOnPreparedListener { player ->
            durationMs = player.duration.coerceAtLeast(clip.durationMs)
            ready = true
            playing = true
            player.start()
            startProgressTicker()
        }
        // Setting position to duration marks the end, so the next play or toggle seeks back to 0
        // first.
        nextPlayer.setOnCompletionListener {
            playing = false
            positionMs = durationMs
        }
        // Returning true marks the error as handled, so the completion listener is not called
        // after it.
        nextPlayer.setOnErrorListener { _, _, _ ->
            releasePlayer()
            true
        }
        // setDataSource and prepareAsync can throw synchronously; that case resets state the same
        // way as a later error.
        val prepareResult = runCatching {
            nextPlayer.setDataSource(file.absolutePath)
            nextPlayer.prepareAsync()
        }
        if (prepareResult.isFailure) {
            releasePlayer()
        }
    }

    fun play() {
        val player = mediaPlayer ?: return
        // A false from restartIfAtEnd means the seek to 0 threw, so playback is not started.
        if (!ready || player.isPlaying || !restartIfAtEnd(player)) return
        runCatching { player.start() }.onSuccess { playing = true }
    }

    fun pause() {
        val player = mediaPlayer ?: return
        if (!ready || !player.isPlaying) return
        runCatching { player.pause() }.onSuccess { playing = false }
    }

    /**
     * Unlike play and pause, the start and pause calls here are not wrapped, so player exceptions
     * reach the caller.
     */
    fun togglePlayback() {
        val player = mediaPlayer ?: return
        if (!ready) return
        if (player.isPlaying) {
            player.pause()
            playing = false
            return
        }
        if (!restartIfAtEnd(player)) return
        player.start()
        playing = true
    }

    fun seekTo(positionMs: Int) {
        val player = mediaPlayer ?: return
        // Before preparation durationMs is 0, so every position clamps to 0; positionMs changes
        // only if the seek does not throw.
        val clamped = positionMs.coerceIn(0, durationMs.coerceAtLeast(0))
        runCatching {
            player.seekTo(clamped)
            this.positionMs = clamped
        }
    }

    private fun restartIfAtEnd(player: MediaPlayer): Boolean {
        // Position 3000 of 5000 needs no restart and returns true; 5000 of 5000 seeks to 0 and
        // returns whether that succeeded.
        if (!shouldRestartCoReadingPreview(positionMs, durationMs)) return true
        return runCatching {
            player.seekTo(0)
            positionMs = 0
        }.isSuccess
    }

    fun release() {
        progressJob?.cancel()
        runtimeScope.cancel()
        releasePlayer()
    }

    private fun startProgressTicker() {
        progressJob?.cancel()
        // Runs while paused too, syncing playing with the player every 120 ms; it stops once
        // mediaPlayer is null.
        progressJob = runtimeScope.launch {
            while (true) {
                val player = mediaPlayer ?: return@launch
                positionMs = player.currentPosition.coerceAtLeast(0)
                playing = player.isPlaying
                delay(120)
            }
        }
    }

    // Decodes the clip into a fresh cache file; returns null if decoding or writing fails.
    private suspend fun writePreviewClipToCache(clip: NativeCoReadingRecordedClip): File? =
        withContext(Dispatchers.IO) {
            val directory = File(context.cacheDir, "co-reading-preview")
            directory.mkdirs()
            // The timestamp keeps this load's file apart from the earlier one that releasePlayer
            // deletes.
            val file = File(directory, "co-reading-preview-" + System.currentTimeMillis() + ".m4a")
            runCatching {
                val bytes = Base64.decode(clip.audioBase64, Base64.DEFAULT)
                file.writeBytes(bytes)
                file
            }.getOrNull()
        }

    private fun releasePlayer() {
        ready = false
        playing = false
        positionMs = 0
        durationMs = 0
        // The ticker is cancelled before the player is released so it stops polling that player.
        progressJob?.cancel()
        progressJob = null
        // Each call is wrapped separately so a failing stop or reset does not skip release.
        mediaPlayer?.let { player ->
            runCatching { player.stop() }
            runCatching { player.reset() }
            runCatching { player.release() }
        }
        mediaPlayer = null
        tempFile?.delete()
        tempFile = null
    }
}
