/*
 * Renders one journal directory row: a 1-based position number, the entry title and a forward
 * arrow, left to right. Colours come from the passed palette and spacing from the shared app
 * spacing tokens.
 */
package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.handbook.journal.JournalPage

@Composable
internal fun JournalDirectoryRowContent(
    index: Int,
    palette: RelationshipHandbookPalette,
    directoryEntry: JournalPage,
) {
    // Children are vertically centred with md gaps between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.lg, vertical = ListenBondSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index is zero-based, so index 0 shows "1".
        Text(
            text = (index + 1).toString(),
            style = MaterialTheme.typography.labelLarge,
            color = palette.accent,
            fontWeight = FontWeight.SemiBold,
        )
        // Trimming first makes a whitespace-only title blank, so it shows the fixed fallback text;
        // weight(1f) gives the title the width left after the number and icon, cut to one
        // ellipsized line.
        Text(
            text = directoryEntry.title.trim().ifBlank { "\u672a\u547d\u540d\u624b\u8bb0" },
            style = MaterialTheme.typography.bodyLarge,
            color = palette.ink,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The auto-mirrored arrow flips in right-to-left layouts, and its description is fixed
        // text for accessibility.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = "\u6253\u5f00\u624b\u8bb0",
            tint = palette.mutedInk,
            modifier = Modifier.size(ListenBondSizing.iconSmall),
        )
    }
}
