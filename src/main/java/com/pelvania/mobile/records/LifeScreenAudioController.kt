/*
 * Plays one audio clip at a time from a local path or URL with MediaPlayer, exposing the active
 * key as Compose state. start opens the source on the IO dispatcher, then attaches listeners and
 * calls prepareAsync on the main thread. A generation counter is bumped by every start, stop and
 * release. Callbacks holding an older generation then release their player or do nothing. Players
 * are released on an IO scope, except in release(), which frees them on the calling thread after
 * cancelling the main scope.
 */
package com.pelvania.mobile.records

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LifeScreenAudioController(
    private val context: Context,
    private val onPlaybackError: (String) -> Unit,
) {
    /**
     * Main.immediate keeps state changes and listener setup on the main thread, and SupervisorJob
     * keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * This is kept separate so that cancelling the main scope in release() does not cancel
     * cleanups already queued here.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var mediaPlayer: MediaPlayer? = null
    /**
     * start sets this to the same player as mediaPlayer, and it is cleared once the data source
     * call finishes.
     */
    private var preparingPlayer: MediaPlayer? = null

    // Bumped on every start/stop so callbacks from superseded players are ignored.
    private var playbackGeneration = 0
    /**
     * Holds the key of the clip being prepared or played, or null when idle, so Compose recomposes
     * on change.
     */
    var playingKey by mutableStateOf<String?>(null)
        private set

    fun toggle(key: String, localFilePath: String?, signedUrl: String?) {
        // Tapping the same key stops playback, while a different key replaces the current clip.
        if (playingKey == key) {
            stop()
            return
        }
        start(key, localFilePath, signedUrl)
    }

    fun stopPlayback() {
        stop()
    }

    fun release() {
        playbackGeneration += 1
        val players = listOfNotNull(mediaPlayer, preparingPlayer).distinct()
        mediaPlayer = null
        preparingPlayer = null
        playingKey = null
        // Cancelling here abandons any open still running in start before the players are freed
        // synchronously.
        scope.cancel()
        players.forEach(::releasePlayerNow)
    }

    private fun start(key: String, localFilePath: String?, signedUrl: String?) {
        stop()
        val source = localFilePath?.trim().takeUnless { it.isNullOrEmpty() } ?: signedUrl?.trim().takeUnless { it.isNullOrEmpty() } ?: return
        val generation = playbackGeneration + 1
        playbackGeneration = generation
        val player = MediaPlayer()
        mediaPlayer = player
        preparingPlayer = player
        // The key is set before opening, so the UI already shows this clip while it loads.
        playingKey = key

        scope.launch {
            // setDataSource may touch disk or network. A thrown failure becomes opened = false
            // instead of escaping the coroutine.
            val opened = withContext(Dispatchers.IO) {
                runCatching {
                    // The session token goes only to the app's API host, never to a foreign media host.
                    val apiHost = runCatching { com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read().apiAuthorityHost.trim() }.getOrNull()
                        ?.takeIf { it.isNotEmpty() }
                    val authToken = lifeScreenAuthorizationHeader(context)
                        ?.takeIf { apiHost == null || Uri.parse(source).host.equals(apiHost, ignoreCase = true) }
                    if (source.startsWith("http://") || source.startsWith("https://")) {
                        player.setDataSource(
                            context,
                            Uri.parse(source),
                            authToken?.let { mapOf("Authorization" to it) } ?: emptyMap(),
                        )
                    } else {
                        player.setDataSource(source)
                    }
                }.isSuccess
            }
            preparingPlayer = null
            // This goes on only if no stop or start happened during the open; otherwise the
            // orphaned player is released.
            if (generation == playbackGeneration && mediaPlayer === player) {
                if (!opened) {
                    failPlayback(generation)
                    return@launch
                }
                player.setOnCompletionListener {
                    if (generation == playbackGeneration) stop()
                }
                player.setOnErrorListener { _, _, _ ->
                    failPlayback(generation)
                    // Returning true marks the error handled, so MediaPlayer does not also invoke
                    // the completion listener.
                    true
                }
                player.setOnPreparedListener { preparedPlayer ->
                    if (generation == playbackGeneration && mediaPlayer === preparedPlayer) {
                        runCatching { preparedPlayer.start() }
                            .onFailure { failPlayback(generation) }
                    } else {
                        // A prepare that finishes after a stop or a newer start lands here and
                        // frees that stale player.
                        releasePlayerAsync(preparedPlayer)
                    }
                }
                runCatching { player.prepareAsync() }
                    .onFailure { failPlayback(generation) }
            } else {
                releasePlayerAsync(player)
            }
        }
    }

    private fun failPlayback(generation: Int) {
        // Stale failures are dropped so they cannot stop newer playback or show a second error.
        if (generation != playbackGeneration) return
        stop()
        onPlaybackError("暂时无法播放这段语音，请重试。")
    }

    private fun stop() {
        playbackGeneration += 1
        val players = listOfNotNull(mediaPlayer, preparingPlayer).distinct()
        mediaPlayer = null
        preparingPlayer = null
        playingKey = null
        players.forEach(::releasePlayerAsync)
    }

    private fun releasePlayerAsync(audioPlayer: MediaPlayer) {
        cleanupScope.launch { releasePlayerNow(audioPlayer) }
    }

    private fun releasePlayerNow(audioPlayer: MediaPlayer) {
        // Each call is guarded separately so that a failing stop, for example on an unprepared
        // player, still lets reset and release run.
        runCatching { audioPlayer.stop() }
        runCatching { audioPlayer.reset() }
        runCatching { audioPlayer.release() }
    }
}
