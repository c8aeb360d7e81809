package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing

// Note card showing a saved item's title, its AI summary (or a status placeholder) and collection time.
@Composable
private fun PrivateSavedContentNoteBody(
    item: PrivateSavedContentItem,
    colors: ListenBondColors,
) {
    ListenBondModuleSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.RockTeaCard,
    ) {
        // Padding sits inside the card surface, and Md spacing separates the three texts.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.Xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.Md),
        ) {
            Text(
                text = item.title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // A summary that is null or only whitespace counts as missing, so the placeholder
            // chosen from kind, status and generation outcome shows instead of an empty line.
            Text(
                text = item.aiSummary?.takeIf { it.isNotBlank() }
                    ?: privateSavedContentSummaryPlaceholder(item.kind, item.status, item.generationOutcome),
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The time text comes from the shared collection-time formatter, with a fixed prefix
            // label in tertiary color so it reads below the summary.
            Text(
                text = "整理于 ${privateSavedContentCollectionTimeText(item.savedAt)}",
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
