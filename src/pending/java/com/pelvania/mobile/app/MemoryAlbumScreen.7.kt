package com.pelvania.mobile.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The when is exhaustive, so adding a MemoryAlbumEntranceKey constant fails to compile until it
 * gets an icon here. CO_READING_RECORDS and RELATIONSHIP_HANDBOOK share the MenuBook icon.
 */
private fun memoryAlbumEntryIcon(key: MemoryAlbumEntranceKey): ImageVector =
    when (key) {
        MemoryAlbumEntranceKey.CO_READING_RECORDS -> Icons.AutoMirrored.Rounded.MenuBook
        MemoryAlbumEntranceKey.CHAT_FAVORITES -> Icons.Rounded.Favorite
        MemoryAlbumEntranceKey.PRIVATE_MEMORY -> Icons.Rounded.Bookmark
        MemoryAlbumEntranceKey.RELATIONSHIP_HANDBOOK -> Icons.AutoMirrored.Rounded.MenuBook
        MemoryAlbumEntranceKey.PELVANIA_DIARY -> Icons.Rounded.Edit
        MemoryAlbumEntranceKey.COMFORT_VOUCHERS -> Icons.Rounded.Redeem
        MemoryAlbumEntranceKey.RELATIONSHIP_RING -> Icons.Rounded.Timeline
    }

@Composable
private fun RelationshipHandbookFeatureCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The border is null, so the 3dp elevation alone separates the card from the background.
    Card(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            onClickLabel = "打开关系手账",
            onClick = onClick,
        ),
        shape = ListenBondShapes.corner24,
        colors = CardDefaults.cardColors(containerColor = ListenBondMemoryAlbumPalette.blush),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        border = null,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .tonalRoundedMark(tint = ListenBondMemoryAlbumPalette.terracotta),
                contentAlignment = Alignment.Center,
            ) {
                // The icons are decorative. The card's onClickLabel already names the action for
                // accessibility.
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.MenuBook,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(27.dp),
                )
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) takes all width left after the mark and spacer, which keeps the chevron
            // pinned to the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = "关系手账",
                    color = ListenBondMemoryAlbumPalette.title,
                    fontSize = ListenBondTypeScale.font21,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = ListenBondTypeScale.font28,
                )
                Text(
                    text = "知晓笔记 · Skill 包 · 关系场景",
                    color = ListenBondMemoryAlbumPalette.bodyMedium,
                    fontSize = ListenBondTypeScale.font15,
                    fontWeight = FontWeight.Medium,
                    lineHeight = ListenBondTypeScale.font20,
                )
            }

            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = ListenBondMemoryAlbumPalette.terracotta,
                modifier = Modifier.size(25.dp),
            )
        }
    }
}

@Composable
private fun MemoryAlbumQuickEntry(
    model: MemoryAlbumEntranceCardModel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The circle is 72dp and the icon inside is 36dp, half the diameter.
    val iconSize = 72.dp
    val background = memoryAlbumQuickEntryBackground(model.key)
    val iconTint = memoryAlbumQuickEntryTint(model.key)

    // The spoken click label is "打开" followed by model.title, so it follows whatever title the
    // model carries.
    Column(
        modifier = modifier.listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            onClickLabel = "打开${model.title}",
            onClick = onClick,
        ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Modifier order matters here. The shadow comes before clip so the clip does not cut it
        // off. The clip keeps the texture inside the circle, and the border is drawn last on the
        // same CircleShape.
        Box(
            modifier = Modifier
                .size(iconSize)
                .shadow(
                    elevation = 2.dp,
                    shape = CircleShape,
                    ambientColor = iconTint.copy(alpha = 0.12f),
                    spotColor = iconTint.copy(alpha = 0.08f),
                )
                .clip(CircleShape)
                .border(ListenBondStroke.hairline, iconTint.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Box stacks children in order, so the texture is drawn first and the icon sits on top
            // of it.
            MemoryAlbumQuickEntryTexture(
                backgroundColor = background,
                iconTint = iconTint,
                modifier = Modifier.fillMaxSize(),
            )
            // Color.Unspecified leaves the drawable's own colors untouched instead of tinting it
            // with iconTint.
            Icon(
                painter = painterResource(id = memoryAlbumQuickEntryIcon(model.key)),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(36.dp),
            )
        }

        Spacer(Modifier.height(4.dp))
        // A single line with an ellipsis keeps every quick entry the same height, however long its
        // title is.
        Text(
            text = model.title,
            color = ListenBondMemoryAlbumPalette.title,
            fontSize = ListenBondTypeScale.font15,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = ListenBondTypeScale.font18,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
