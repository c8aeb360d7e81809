package com.pelvania.mobile.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable

@Composable
private fun ComposerAddTile(modifier: Modifier = Modifier, onClick: () -> Unit, compact: Boolean = false) {
    // In compact mode no aspect ratio is applied, so the caller's modifier must size the tile. The
    // clip comes before the background so the fill is drawn in the card shape rather than as a
    // rectangle.
    Box(
        // Non-compact tiles are kept square.
        modifier = (if (compact) modifier else modifier.aspectRatio(1f))
            .clip(PairWorldShape.card)
            .background(PairWorldPalette.surfaceMuted)
            .listenBondPressable(
                feedback = ListenBondInteractionFeedback.Subtle,
                contentDescription = "添加图片",
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon carries no description because the pressable modifier already supplies "添加图片",
        // so the label is announced once.
        Icon(Icons.Rounded.Add, contentDescription = null, tint = PairWorldPalette.inkMuted)
    }
}

/**
 * With personalMode left at its default of false, the shared-world loading text is shown.
 */
@Composable
internal fun TimelineLoadingState(personalMode: Boolean = false) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl3),
        shape = PairWorldShape.section,
        color = PairWorldPalette.surface,
    ) {
        Row(
            modifier = Modifier.padding(ListenBondSpacing.xl4, ListenBondSpacing.xl4),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = PairWorldPalette.tint,
            )
            Text(
                if (personalMode) "正在同步我的动态时间流…" else "正在同步二人世界时间流…",
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
