package com.pelvania.mobile.handbook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * When no palette is provided, this falls back to a default RelationshipHandbookPalette. Providing
 * a new one recomposes everything below the provider.
 */
private val LocalRelationshipHandbookPalette = staticCompositionLocalOf { RelationshipHandbookPalette() }

private val notebookMarkerSlot = 24.dp

// Picks the action icon from keywords in the action's label.
private fun notebookActionIcon(label: String) = when {
    // Checks run top to bottom and the first match wins, so a label containing both "上移" and "删除"
    // gets the up arrow. Reordering these branches changes which icon such labels show.
    label.contains("上移") -> Icons.Rounded.ArrowUpward
    label.contains("下移") -> Icons.Rounded.ArrowDownward
    label.contains("删除") || label.contains("撤回") -> Icons.Rounded.Delete
    // Only an exact "取消" label gets the close icon; longer labels containing it fall through to
    // the later checks.
    label == "取消" -> Icons.Rounded.Close
    label.contains("完成") || label.contains("同意") || label.contains("确认") -> Icons.Rounded.Check
    else -> Icons.Rounded.Tune
}

@Composable
private fun MarkerGlyph(
    marker: RelationshipHandbookMarker,
    modifier: Modifier = Modifier,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        when (marker) {
            RelationshipHandbookMarker.SELF_DOT -> {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(palette.accent, CircleShape),
                )
            }

            RelationshipHandbookMarker.PARTNER_HEART -> {
                // The heart has a null content description, so screen readers skip it.
                Icon(
                    imageVector = Icons.Rounded.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = palette.accent,
                )
            }

            else -> Unit
        }
    }
}

@Composable
private fun WishStateGlyph(state: RelationshipHandbookWishState) {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier.size(notebookMarkerSlot),
        contentAlignment = Alignment.Center,
    ) {
        // States without a branch draw nothing, but the fixed-size slot still reserves space, so
        // rows stay aligned.
        when (state) {
            RelationshipHandbookWishState.PENDING_APPROVAL -> {
                WishHalfCircle()
            }

            RelationshipHandbookWishState.ACTIVE -> {
                WishFullCircle()
            }

            // This uses the same star and tint as COMPLETED; only the content description tells
            // the two apart.
            RelationshipHandbookWishState.PENDING_COMPLETION -> {
                Icon(
                    imageVector = Icons.Rounded.Star,
                    contentDescription = "待确认完成愿望",
                    modifier = Modifier.size(16.dp),
                    tint = palette.done,
                )
            }

            RelationshipHandbookWishState.PENDING_DELETION -> {
                WishSlashedCircle()
            }

            RelationshipHandbookWishState.COMPLETED -> {
                Icon(
                    imageVector = Icons.Rounded.Star,
                    contentDescription = "完成愿望",
                    modifier = Modifier.size(16.dp),
                    tint = palette.done,
                )
            }

            else -> Unit
        }
    }
}
