package com.pelvania.mobile.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.chat.ChatMediaImagePreview

@Composable
private fun MediaTile(
    media: WorldMedia,
    modifier: Modifier = Modifier,
    autoplayVideo: Boolean = false,
    previewActive: Boolean = true,
) {
    // When previewActive is false both sources become null, so hasMedia is false: the tile shows
    // only the tone colour and label, and neither URL is read.
    val previewSource = if (previewActive) media.previewUrl() else null
    val playbackSource = if (previewActive) media.playbackUrl() else null
    val previewHostHeader = rememberWorldRemoteMediaHostHeader(previewSource)
    val playbackHostHeader = rememberWorldRemoteMediaHostHeader(playbackSource)
    // A blank URL counts as absent, just like null.
    val hasImage = media.kind == WorldMediaKind.IMAGE && !previewSource.isNullOrBlank()
    val hasVideoPlaybackSource = media.kind == WorldMediaKind.VIDEO && !playbackSource.isNullOrBlank()
    val hasAudioPlaybackSource = media.kind == WorldMediaKind.AUDIO && !playbackSource.isNullOrBlank()
    val hasMedia = hasImage || hasVideoPlaybackSource || hasAudioPlaybackSource
    val toneColor = pairWorldMediaToneColor(media.tone)
    // The muted surface sits behind loaded media. The tone colour shows only when there is nothing
    // to load.
    Box(
        modifier = modifier
            .background(if (hasMedia) PairWorldPalette.surfaceMuted else toneColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Video is checked before image, so a video item with both URLs plays video and passes the
        // preview URL along with it.
        if (hasVideoPlaybackSource) {
            WorldLoopingVideoPreview(
                null,
                playbackSource,
                playbackHostHeader,
                previewSource,
                previewHostHeader,
                media.label,
                Modifier.matchParentSize(),
                "",
                previewActive,
                autoplayVideo,
            )
        } else if (hasImage) {
            ChatMediaImagePreview(
                null,
                previewSource,
                previewHostHeader,
                media.label,
                Modifier.matchParentSize(),
                "",
            )
        } else if (media.kind == WorldMediaKind.AUDIO) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Mic,
                    contentDescription = null,
                    tint = PairWorldPalette.onMediaMuted,
                )
            }
        }
        // The label is drawn only on the fallback tile. Loaded media is shown with no text
        // overlay.
        if (!hasMedia) {
            Text(
                text = media.label,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = ListenBondSpacing.lg, vertical = ListenBondSpacing.lg),
                color = PairWorldPalette.onMedia,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Dark and light themes map each tone to a different surface colour.
@Composable
private fun pairWorldMediaToneColor(tone: WorldMediaTone): Color = rememberListenBondColors()
    .let { colors ->
        if (colors.isDark) {
            // Neither when has an else, so a new tone must be mapped in both themes.
            when (tone) {
                WorldMediaTone.SKY -> colors.surfaceSoft
                WorldMediaTone.MOSS -> colors.moduleBackground
                WorldMediaTone.ROSE -> colors.surfaceCard
                WorldMediaTone.AMBER -> colors.backgroundSubtle
                WorldMediaTone.SLATE -> colors.glassBackground
                WorldMediaTone.IRIS -> colors.surfaceGlassStrong
            }
        } else {
            when (tone) {
                WorldMediaTone.SKY -> colors.surfaceSoft
                WorldMediaTone.MOSS -> colors.backgroundSubtle
                WorldMediaTone.ROSE -> colors.accentSoft
                WorldMediaTone.AMBER -> colors.surfaceGlassStrong
                WorldMediaTone.SLATE -> colors.moduleBackground
                WorldMediaTone.IRIS -> colors.brandSoft
            }
        }
    }
