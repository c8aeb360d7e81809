package com.pelvania.mobile.records

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction

// Request headers are only passed along when there are any.
private fun VideoView.setVideoPreviewSource(
    videoUri: Uri,
    headers: Map<String, String>,
) {
    if (headers.isEmpty()) {
        setVideoURI(videoUri)
    } else {
        setVideoURI(videoUri, headers)
    }
}

@Composable
private fun InlineEntryContext(
    entry: WorldEntry,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    val detailBody = inlineDetailBody(entry)
    val highlights = inlineHighlights(entry)
    val metaItems = inlineMetaItems(entry)
    // The whole block is skipped when there is no body, highlight or meta item, even if a primary
    // action label exists.
    if (detailBody == null && highlights.isEmpty() && metaItems.isEmpty()) return

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
    ) {
        detailBody?.let { body ->
            Text(
                text = body,
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        highlights.forEach { highlight ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            ) {
                // Bullet dot aligned with the first text line.
                Box(
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(PairWorldPalette.accent.copy(alpha = 0.84f)),
                )
                // Weight makes the text take the remaining row width and wrap beside the dot.
                Text(
                    text = highlight,
                    modifier = Modifier.weight(1f),
                    color = PairWorldPalette.ink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (metaItems.isNotEmpty()) {
            MetaRow(metaItems)
        }
        InlinePrimaryAction(
            label = worldEntryPrimaryActionLabel(entry),
            onClick = {
                openWorldEntryPrimaryAction(
                    entry = entry,
                    onOpenCoReadingRecord = onOpenCoReadingRecord,
                )
            },
        )
    }
}

@Composable
private fun InlinePrimaryAction(
    label: String?,
    onClick: () -> Unit,
) {
    // A null label composes nothing, so no empty action takes up space.
    val resolvedLabel = label ?: return
    ListenBondTextAction(
        onClick = onClick,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = resolvedLabel,
            color = PairWorldPalette.tint,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * A label alone is not enough: it is returned only for CO_READING entries whose target id is
 * non-blank, so a tappable action never appears without a record it can open.
 */
fun worldEntryPrimaryActionLabel(entry: WorldEntry): String? {
    val label = entry.detail?.primaryActionLabel ?: return null
    return label.takeIf {
        entry.source == WorldSource.CO_READING && worldEntryPrimaryActionTargetId(entry) != null
    }
}

/**
 * Trims the id and treats blank as absent, so "  r1 " gives "r1" and "   " gives null; every
 * non-CO_READING source gives null.
 */
fun worldEntryPrimaryActionTargetId(entry: WorldEntry): String? =
    entry.detail?.primaryActionTargetId
        ?.trim()
        ?.takeIf { entry.source == WorldSource.CO_READING && it.isNotEmpty() }

private fun openWorldEntryPrimaryAction(
    entry: WorldEntry,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    // The same check as the label applies, so a click never passes a blank or untrimmed id.
    val target = worldEntryPrimaryActionTargetId(entry) ?: return
    when (entry.source) {
        WorldSource.CO_READING -> onOpenCoReadingRecord(target)
        else -> Unit
    }
}
