/*
 * Ties a preview player's lifetime to composition and holds the loop and restart rules the player
 * consults.
 */
@file:JvmName("CoReadingPreviewPlayerKt")

package com.pelvania.mobile.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberCoReadingPreviewPlayer(): CoReadingPreviewPlayer {
    val context = LocalContext.current
    // Keyed on context, one player is kept per context; DisposableEffect releases it when it
    // leaves composition.
    val player = remember(context) { CoReadingPreviewPlayer(context) }
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    return player
}

internal fun shouldLoopCoReadingPreview(): Boolean = false

internal fun shouldRestartCoReadingPreview(positionMs: Int, durationMs: Int): Boolean {
    // Restart only at or past a known positive duration: 5000 of 5000 is true, 0 of 0 false.
    return durationMs > 0 && positionMs >= durationMs
}
