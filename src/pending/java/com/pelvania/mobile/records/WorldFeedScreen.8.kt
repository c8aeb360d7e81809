package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondPressable

@Composable
private fun WorldTimelineDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(PairWorldPalette.dividerLight),
    )
}

/**
 * Circular heart toggle; it can no longer be pressed once the entry is liked.
 */
@Composable
private fun LikeToggleAction(
    liked: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Pressing is allowed only while the entry is not yet liked, so a liked entry cannot be
    // unliked here; enabled = false blocks it in either state.
    Surface(
        modifier = Modifier
            .size(28.dp)
            .listenBondPressable(
                enabled = enabled && !liked,
                feedback = ListenBondInteractionFeedback.Subtle,
                onClick = onClick,
                contentDescription = if (liked) "已点赞" else "点赞",
            ),
        shape = CircleShape,
        color = PairWorldPalette.surfaceMuted,
        border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.dividerLight),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The filled heart in the heart tint shows liked; the outline in the faint tint shows
            // not liked. Its description follows the same flag as the pressable label.
            Icon(
                imageVector = if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = if (liked) "已点赞" else "点赞",
                modifier = Modifier.size(15.dp),
                tint = if (liked) PairWorldPalette.heart else PairWorldPalette.inkFaint,
            )
        }
    }
}

@Composable
private fun LikeAvatarRow(
    likedBy: List<WorldLikePreview>,
    currentProfileAvatarUrl: String?,
    partnerProfileAvatarUrl: String?,
) {
    // With no likes nothing is emitted, so the parent gets no empty row that would still take up
    // spacing.
    if (likedBy.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chips keep the order of likedBy; every chip gets both avatar URLs, either of which may
        // be null.
        likedBy.forEach { preview ->
            LikeAvatarChip(preview, currentProfileAvatarUrl, partnerProfileAvatarUrl)
        }
    }
}
