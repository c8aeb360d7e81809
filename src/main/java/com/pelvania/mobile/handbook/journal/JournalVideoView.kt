/*
 * A VideoView that loops its source, mutes it unless audio is enabled, and starts or pauses it
 * once prepared, based on a check the caller supplies. setJournalVideoSource stores the source
 * identity in the tag and clears the held player. Audio changes reach a prepared player at once,
 * or else apply at prepare time. releaseJournalVideo clears both the player and the tag, then
 * stops playback.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView

private class JournalVideoView(context: Context) : VideoView(context) {
    private var preparedPlayer: MediaPlayer? = null
    private var audioEnabled = false

    fun setJournalVideoSource(
        uri: String,
        headers: Map<String, String> = emptyMap(),
        audioEnabled: Boolean,
        shouldPlay: () -> Boolean,
    ) {
        tag = JournalVideoSourceIdentity(uri = uri, headers = headers)
        this.audioEnabled = audioEnabled
        // Cleared so that audio changes made before the new source is prepared do not touch the
        // previous player.
        preparedPlayer = null
        setOnPreparedListener { player ->
            preparedPlayer = player
            player.isLooping = true
            applyJournalVolume(player)
            // shouldPlay is checked when preparing finishes, not when the source is set.
            if (shouldPlay()) start() else pause()
        }
        setVideoURI(Uri.parse(uri), headers)
    }

    fun setJournalAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
        preparedPlayer?.let(::applyJournalVolume)
    }

    fun releaseJournalVideo() {
        preparedPlayer = null
        tag = null
        // Any failure from stopPlayback is swallowed.
        runCatching { stopPlayback() }
    }

    // Mutes the player unless audio is enabled for this view.
    private fun applyJournalVolume(player: MediaPlayer) {
        runCatching {
            val volume = if (audioEnabled) 1f else 0f
            player.setVolume(volume, volume)
        }
    }
}
