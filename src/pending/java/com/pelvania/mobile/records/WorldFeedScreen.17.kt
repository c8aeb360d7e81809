package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.chat.ChatMediaImagePreview
import com.pelvania.mobile.chat.ChatMediaVideoPreview

/**
 * Square draft tile previewing one attached image, video or audio item in the composer, with a
 * remove button in the top-right corner.
 */
@Composable
private fun ComposerMediaTile(
  media: WorldDraftMedia,
  modifier: Modifier = Modifier,
  onRemove: () -> Unit
) {
  val colors = rememberListenBondColors()
  val localPath = resolveDraftPreviewLocalPath(media)
  val remoteHeaderValue = rememberWorldRemoteMediaHostHeader(media.signedUrl)
  // The when is exhaustive over WorldMediaKind, so adding a kind fails to compile until it is
  // given a tile colour here and a branch below.
  val tileColor = when (media.kind) {
    WorldMediaKind.IMAGE -> colors.surfaceCard
    WorldMediaKind.VIDEO, WorldMediaKind.AUDIO -> colors.surfaceSoft
  }
  // Shared by the play badge and the remove button, so both overlays keep one fill in either
  // theme.
  val actionColor = if (colors.isDark) colors.surfaceCard else colors.surfaceSoft
  // aspectRatio(1f) makes the height equal the width given by the caller's modifier. The clip
  // keeps full-bleed previews inside the card shape.
  Box(
    modifier = modifier
      .aspectRatio(1f)
      .clip(PairWorldShape.card)
      .background(tileColor),
    contentAlignment = Alignment.TopStart
  ) {
    when (media.kind) {
      WorldMediaKind.IMAGE -> {
        ChatMediaImagePreview(
          localPath = localPath,
          signedUrl = media.signedUrl,
          remoteHeaderValue = remoteHeaderValue,
          label = media.label,
          modifier = Modifier.matchParentSize(),
          ""
        )
      }
      WorldMediaKind.VIDEO -> {
        ChatMediaVideoPreview(
          localPath = localPath,
          signedUrl = media.signedUrl,
          remoteHeaderValue = remoteHeaderValue,
          label = media.label,
          modifier = Modifier.matchParentSize(),
          ""
        )
      }
      WorldMediaKind.AUDIO -> {
        Column(
          modifier = Modifier
            .matchParentSize()
            .padding(ListenBondSpacing.xl),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          Surface(
            shape = CircleShape,
            color = if (colors.isDark) colors.surfaceCard else colors.surfaceSoft,
            border = BorderStroke(ListenBondStroke.hairline, colors.lineSoft)
          ) {}
          Spacer(modifier = Modifier.height(ListenBondSpacing.md))
          // A blank label falls back to "音频" so the tile never shows empty text.
          Text(
            text = media.label.ifBlank { "音频" },
            color = PairWorldPalette.ink,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
    }
    // Box stacks later children on top, so this badge must come after the video preview or it
    // would be hidden behind it.
    if (media.kind == WorldMediaKind.VIDEO) {
      Surface(
        modifier = Modifier.align(Alignment.Center),
        shape = CircleShape,
        color = actionColor,
        border = BorderStroke(ListenBondStroke.hairline, colors.lineSoft)
      ) {
        Box(
          modifier = Modifier.size(ListenBondSpacing.xl),
          contentAlignment = Alignment.Center
        ) {
          val ink = PairWorldPalette.ink
          // In this 10 dp canvas the first two strokes meet at the right-edge tip (10, 5), forming
          // a right-pointing play mark. The third stroke runs from that tip back to the centre (5,
          // 5).
          Canvas(modifier = Modifier.size(10.dp)) {
            val center = Offset(size.width / 2f, size.height / 2f)
            drawLine(
              color = ink,
              start = Offset(0f, 0f),
              end = Offset(size.width, size.height / 2f),
              strokeWidth = 1.2f.dp.toPx()
            )
            drawLine(
              color = ink,
              start = Offset(size.width, size.height / 2f),
              end = Offset(0f, size.height),
              strokeWidth = 1.2f.dp.toPx()
            )
            drawLine(
              color = ink,
              start = Offset(size.width, size.height / 2f),
              end = center,
              strokeWidth = 1.2f.dp.toPx()
            )
          }
        }
      }
    }
    // Declared last so the remove button sits above every preview and the play badge and still
    // receives taps.
    Surface(
      modifier = Modifier
        .align(Alignment.TopEnd)
        .padding(ListenBondSpacing.sm),
      shape = CircleShape,
      color = actionColor,
      border = BorderStroke(ListenBondStroke.hairline, colors.lineSoft)
    ) {
      Box(
        modifier = Modifier
          .size(22.dp)
          .listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            label = "移除图片",
            haptics = false,
            onClick = onRemove
          ),
        contentAlignment = Alignment.Center
      ) {
        Text(
          text = "×",
          color = PairWorldPalette.ink,
          style = MaterialTheme.typography.labelLarge
        )
      }
    }
  }
}
