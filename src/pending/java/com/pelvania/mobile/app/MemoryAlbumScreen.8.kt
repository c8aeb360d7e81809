package com.pelvania.mobile.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.R

@Composable
private fun MemoryAlbumPersonalFeatureCard(
    model: MemoryAlbumEntranceCardModel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Only CHAT_FAVORITES gets the rose styling; every other key falls back to peach.
    val isFavorite = model.key == MemoryAlbumEntranceKey.CHAT_FAVORITES
    Card(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            contentDescription = "打开${model.title}",
            onClick = onClick
        ),
        shape = ListenBondShapes.corner20,
        colors = CardDefaults.cardColors(
            containerColor = if (isFavorite) ListenBondMemoryAlbumPalette.paleRose else ListenBondMemoryAlbumPalette.palePeach
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Paints the same colour as the card's containerColor, and both must change together, or
        // the two colours show where they differ.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isFavorite) ListenBondMemoryAlbumPalette.paleRose else ListenBondMemoryAlbumPalette.palePeach
                )
        ) {
            MemoryAlbumPersonalArtwork(
                isFavorite = isFavorite,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(94.dp)
                    .padding(start = 0.dp, top = 6.dp, end = 5.dp, bottom = 4.dp)
            )
            // The artwork spans the last 94dp while the title stops 72dp from the end, so they can
            // overlap by up to 22dp (94 - 72). Because the artwork is drawn first, the title sits
            // on top of it.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp, end = 72.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // One line only, so a long title ends in an ellipsis instead of wrapping.
                Text(
                    text = model.title,
                    color = ListenBondMemoryAlbumPalette.title,
                    fontSize = ListenBondTypeScale.font18,
                    fontWeight = FontWeight.Medium,
                    lineHeight = ListenBondTypeScale.font22,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Only these four keys have an icon; any other key, CHAT_FAVORITES included, throws
 * IllegalStateException, so callers must pass only quick-entry keys. Keep this key set the same in
 * all three quick-entry mappings.
 */
private fun MemoryAlbumEntranceKey.memoryAlbumQuickEntryIcon(): Int {
    return when (this) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> R.drawable.ic_read
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> R.drawable.ic_diary
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> R.drawable.ic_ticket
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> R.drawable.ic_relationship_year
        else -> error("No quick-entry icon for $this")
    }
}

/**
 * Throws for any key outside the four quick-entry keys.
 */
private fun MemoryAlbumEntranceKey.memoryAlbumQuickEntryBackground(): Color {
    return when (this) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> ListenBondMemoryAlbumPalette.paleBlue
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> ListenBondMemoryAlbumPalette.paleLavender
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> ListenBondMemoryAlbumPalette.palePeach
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> ListenBondMemoryAlbumPalette.paleRose
        else -> error("No quick-entry background for $this")
    }
}

/**
 * Throws for any key outside the four quick-entry keys.
 */
private fun MemoryAlbumEntranceKey.memoryAlbumQuickEntryTint(): Color {
    return when (this) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> ListenBondMemoryAlbumPalette.readingIcon
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> ListenBondMemoryAlbumPalette.diaryIcon
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> ListenBondMemoryAlbumPalette.ticketIcon
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> ListenBondMemoryAlbumPalette.ringIcon
        else -> error("No quick-entry tint for $this")
    }
}
