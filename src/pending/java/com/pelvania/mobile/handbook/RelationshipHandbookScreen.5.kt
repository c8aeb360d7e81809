package com.pelvania.mobile.handbook

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.handbook.journal.JournalPage

/**
 * Without a provider, the default palette is used. As a static local, changing it recomposes every
 * reader below.
 */
private val LocalRelationshipHandbookPalette =
    staticCompositionLocalOf { RelationshipHandbookPalette() }

private val notebookPageShape = ListenBondShapes.corner10
private val notebookActionShape = ListenBondShapes.corner8

// Notebook-styled journal directory: a title, a page count, a scrollable list of
// journal entries and a previous/next page bar.
@Composable
private fun JournalDirectoryPage(
    pages: List<JournalPage>,
    pageIndex: Int,
    totalPages: Int,
    canGoPrevious: Boolean,
    onPreviousPage: () -> Unit,
    onOpenPage: (JournalPage) -> Unit,
    onNextPage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Surface(
        modifier = modifier.fillMaxSize(),
        shape = notebookPageShape,
        color = relationshipHandbookPageFaceColor(),
        shadowElevation = ListenBondElevation.level2,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl3),
        ) {
            Text(
                text = "手记目录",
                color = palette.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // This counts the entries in this list, not totalPages.
            Text(
                text = "共 ${pages.size} 页",
                modifier = Modifier.padding(top = ListenBondSpacing.xs),
                color = palette.mutedInk,
                style = MaterialTheme.typography.bodySmall,
            )

            // weight(1f) gives the list all height left after the titles, so the page bar stays at
            // the bottom. Padding comes after verticalScroll, so the top gap scrolls away with the
            // entries.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = ListenBondSpacing.xl2),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                pages.forEachIndexed { index, page ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenPage(page) },
                        shape = notebookActionShape,
                        color = relationshipHandbookPageFaceColor(),
                        border = BorderStroke(ListenBondStroke.hairline, palette.paperEdge),
                    ) {
                        // index is the zero-based position within this list, not across all pages.
                        JournalPageEntry(
                            index = index,
                            palette = palette,
                            page = page,
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = ListenBondSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // When canGoPrevious is false, the button is disabled and onPreviousPage is never
                // called.
                IconButton(onClick = onPreviousPage, enabled = canGoPrevious) {
                    JournalPreviousIcon()
                }
                // pageIndex is shown exactly as passed, with no offset: pageIndex 2 and totalPages
                // 5 read "2 / 5".
                Text(
                    text = "${pageIndex} / ${totalPages}",
                    modifier = Modifier.weight(1f),
                    color = palette.mutedInk,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
                // This button is always enabled, so onNextPage must itself handle being on the
                // last page.
                Button(onClick = onNextPage) {
                    JournalNextLabel()
                }
            }
        }
    }
}
