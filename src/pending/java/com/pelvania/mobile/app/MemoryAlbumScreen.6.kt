package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Tappable row that opens a memory album from its entrance card: icon, title, summary and a chevron.
@Composable
private fun MemoryAlbumEntranceRow(
    model: MemoryAlbumEntranceCardModel,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The fixed 72dp height relies on the title and summary each staying on one line; both Texts
    // below cap maxLines at 1 and ellipsize.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .listenBondPressable(
                semanticLabel = "打开" + model.title,
                feedback = ListenBondInteractionFeedback.Subtle,
                onClick = onClick,
            ),
        shape = ListenBondShapes.corner20,
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = colors.surfaceContainerLow),
        elevation = androidx.compose.material3.CardDefaults.cardElevation(defaultElevation = ListenBondElevation.level1),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = ListenBondSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
        ) {
            // clip comes before background so the fill takes the rounded corner14 shape; swapped,
            // the fill would paint a square.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(ListenBondShapes.corner14)
                    .background(colors.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = memoryAlbumEntryIcon(model.key),
                    contentDescription = null,
                    modifier = Modifier.size(ListenBondSizing.iconMedium),
                    tint = colors.primary,
                )
            }
            // weight(1f) gives the texts only the width left after the icon box and chevron, so
            // long titles ellipsize instead of pushing the chevron out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = model.title,
                    color = colors.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = model.summary,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                text = "›",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
    }
}
