package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.chat.ChatVoicePlaybackController

// Audio card of a world feed item: tap to play or pause, shows the label and the duration or sync state.
@Composable
private fun WorldAudioMediaCard(
    media: WorldMedia,
    controller: ChatVoicePlaybackController,
) {
    val context = LocalContext.current
    val playbackUrl = media.playbackUrl()
    val remoteHostHeader = rememberWorldRemoteMediaHostHeader(playbackUrl)
    // The key is derived from the media id alone, for example id 42 gives "world-audio:42", so the
    // playing state follows the item even if its URL changes.
    val playbackKey = remember(media.id) { "world-audio:${media.id}" }
    // Playing state comes from the shared controller rather than local state, so at most one card
    // whose key matches shows as playing.
    val playing = controller.playingKey == playbackKey
    // Media without a playback URL is still being synced and can't be played yet.
    val canPlay = !playbackUrl.isNullOrBlank()
    val durationText = media.durationMs?.let(::formatWorldAudioDuration)
    // Sync state takes priority over the duration: with no URL but a known duration the label is
    // "$durationText · 同步中", and with neither it is just "同步中".
    val secondaryLabel = when {
        !canPlay && durationText != null -> "$durationText · 同步中"
        !canPlay -> "同步中"
        durationText == null -> "点击播放"
        else -> durationText
    }
    // Playing styling also requires a URL, so a card still syncing never looks active even if its
    // key is current.
    val containerColor = if (playing && canPlay) PairWorldPalette.tintSoft else PairWorldPalette.surfaceMuted
    val borderColor = if (playing && canPlay) PairWorldPalette.accent.copy(alpha = 0.34f) else PairWorldPalette.dividerLight

    Surface(
        shape = ListenBondShapes.corner18,
        color = containerColor,
        border = BorderStroke(ListenBondStroke.hairline, borderColor),
    ) {
        // Width stays between 156 and 236 dp, so short labels don't shrink the card and long ones
        // are cut off with an ellipsis.
        Row(
            modifier = Modifier
                .widthIn(min = 156.dp, max = 236.dp)
                .listenBondPressable(
                    enabled = canPlay,
                    onClick = {
                        playbackUrl?.let {
                            // The null check is repeated because the lambda captures a nullable
                            // value. The host header remembered for this URL travels with each
                            // toggle.
                            controller.toggle(context, playbackKey, it, remoteHostHeader)
                        }
                    },
                    contentDescription = if (playing) "暂停语音" else "播放语音",
                    feedback = ListenBondInteractionFeedback.Subtle,
                )
                .padding(
                    start = ListenBondSpacing.md,
                    top = ListenBondSpacing.md,
                    end = ListenBondSpacing.lg,
                    bottom = ListenBondSpacing.md,
                ),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(30.dp),
                shape = CircleShape,
                color = if (canPlay) {
                    PairWorldPalette.accent.copy(alpha = if (playing) 0.24f else 0.16f)
                } else PairWorldPalette.surface,
                border = BorderStroke(
                    ListenBondStroke.hairline,
                    if (canPlay) PairWorldPalette.accent.copy(alpha = 0.36f) else PairWorldPalette.divider,
                ),
            ) {
                WorldAudioPlayIndicator(enabled = canPlay, isPlaying = playing)
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank label falls back to a generic "音频".
                Text(
                    text = media.label.ifBlank { "音频" },
                    modifier = Modifier.weight(1f),
                    color = PairWorldPalette.ink,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "·",
                    color = PairWorldPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = secondaryLabel,
                    color = if (canPlay) {
                        if (playing) PairWorldPalette.accent else PairWorldPalette.inkMuted
                    } else PairWorldPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
