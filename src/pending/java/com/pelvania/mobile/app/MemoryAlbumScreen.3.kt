package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Empty-state card whose whole surface is pressable and calls onCreateCountdown. Both branches
 * show the same text and differ only in colors and container.
 */
@Composable
private fun EmptyCountdownCard(
    modifier: Modifier = Modifier,
    redesigned: Boolean = false,
    onCreateCountdown: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // The caller's modifier is extended rather than replaced, so the size it sets still applies.
    // The fillMaxSize children rely on that size to center the text.
    Card(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            label = "创建倒数日",
            onClick = onCreateCountdown
        ),
        shape = ListenBondShapes.corner24,
        colors = CardDefaults.cardColors(containerColor = if (redesigned) ListenBondMemoryAlbumPalette.card else colorScheme.primaryContainer),
        elevation = CardDefaults.cardElevation(defaultElevation = if (redesigned) 3.dp else ListenBondElevation.level1)
    ) {
        if (redesigned) {
            // The pale blue background fills the entire card and covers the palette card color
            // wherever it shows.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ListenBondMemoryAlbumPalette.paleBlue),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "快去记录重要的日子吧",
                    color = ListenBondMemoryAlbumPalette.blueInk,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
        } else {
            // Without redesign, the theme's primaryContainer and onPrimaryContainer pair is used
            // so the text contrasts with the container.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "快去记录重要的日子吧",
                    color = colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
