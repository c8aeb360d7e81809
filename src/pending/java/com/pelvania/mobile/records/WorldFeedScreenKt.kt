package com.pelvania.mobile.records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondBackButton
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondMediaScrim
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

// Cover panel at the top of the feed: its background image (local file first, then remote),
// the dim scrim, and the back and compose buttons. Tapping the panel picks a new cover.
@Composable
private fun HeaderCoverPanel(
    modifier: Modifier = Modifier,
    coverImageUrl: String,
    coverImageLocalPath: String,
    personalMode: Boolean,
    onBack: () -> Unit,
    onOpenComposer: () -> Unit,
    onPickCoverImage: () -> Unit
) {
    val colors = rememberListenBondColors()
    // Both images are remembered on every composition, even when the local one is present.
    val localCoverImage by rememberLocalHeaderImage(coverImageLocalPath)
    val remoteCoverImage by rememberRemoteHeaderImage(coverImageUrl)
    Box(modifier = modifier.background(PairWorldPalette.surfaceMuted).listenBondPressable(
        feedback = ListenBondInteractionFeedback.Subtle,
        onClick = onPickCoverImage,
        contentDescription = "更换封面"
    )) {
        // The local file wins over the remote image, so a freshly picked cover shows before any
        // upload. When both are null, the placeholder below is drawn instead.
        val bitmap = localCoverImage ?: remoteCoverImage
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = if (personalMode) "我的动态封面" else "二人世界封面",
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(42.dp)
                    .border(ListenBondStroke.hairline, PairWorldPalette.dividerLight, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no description because the pressable panel already carries one.
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = null,
                    tint = PairWorldPalette.inkMuted
                )
            }
        }
        // The scrim is drawn after the image so it dims it, and before the Row so the buttons stay
        // on top. Its alpha is 0.18 in dark mode and 0.12 in light mode, and it also covers the
        // placeholder.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    listenBondMediaScrim(
                        colors = colors
                    ).copy(alpha = if (colors.isDark) 0.18f else 0.12f)
                )
        )
        // SpaceBetween puts the back button at the left edge and the compose button at the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            ListenBondBackButton(
                onClick = onBack,
                iconTint = PairWorldPalette.onMedia
            )
            HeaderChromeButton(
                onClick = onOpenComposer,
                content = { PenLineIcon(color = PairWorldPalette.onMedia, size = 16.dp, modifier = Modifier) }
            )
        }
    }
}
