package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Countdown page indicator: a row of dots, one per page, with the selected one drawn wider.
@Composable
private fun CountdownPageIndicator(
    pageCount: Int,
    selectedPage: Int,
    redesigned: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A pageCount of zero or less draws no dots. A selectedPage outside 0 until pageCount
        // leaves every dot narrow and idle-coloured. Clipping the 18 by 6 dp selected dot to
        // CircleShape gives a pill, since the corners round to half the height.
        repeat(pageCount) { index ->
            Box(
                modifier = Modifier
                    .padding(
                        horizontal = if (redesigned) 3.dp else ListenBondSpacing.xs,
                    )
                    .size(width = if (index == selectedPage) 18.dp else 6.dp, height = 6.dp)
                    .clip(CircleShape)
                    .background(
                        if (index == selectedPage) {
                            // When redesigned is true, spacing and both colours come from the
                            // album palette; the theme is used only when it is false.
                            if (redesigned) ListenBondMemoryAlbumPalette.rose else colorScheme.primary
                        } else {
                            if (redesigned) ListenBondMemoryAlbumPalette.indicatorIdle else colorScheme.outlineVariant
                        },
                    ),
            )
        }
    }
}
