/*
 * Draws the edit screen's title block as up to three single-line texts: the page title, the paper
 * background label, and a status line. In format mode the background label names the draft type
 * instead of the page's effective type. The status line shows the unsaved marker before any sync
 * state and is left out when neither applies.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun EditScreen20Header(
    formatModeActive: Boolean,
    currentPage: JournalPage,
    draftBackgroundType: JournalBackgroundType,
    hasUnsavedLocalChanges: Boolean,
) {
    Column {
        // The title is trimmed, and a blank or whitespace-only title falls back to the fixed
        // placeholder.
        Text(
            text = currentPage.title.trim().ifBlank { "编辑手记页" },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        Text(
            text = journalBackgroundLabel(
                if (formatModeActive) draftBackgroundType else currentPage.effectiveBackgroundType(),
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        (if (hasUnsavedLocalChanges) "未保存" else journalSyncStateLabel(currentPage.syncState))?.let { label ->
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = if (currentPage.syncState == JournalSyncState.SYNC_ERROR) {
                    // The colour is chosen from syncState alone, so an unsaved page whose last
                    // sync failed shows the unsaved label in the error colour.
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
                maxLines = 1,
            )
        }
    }
}

/**
 * This when has no else branch, so a new JournalBackgroundType value will not compile until a
 * label is added here.
 */
internal fun journalBackgroundLabel(backgroundType: JournalBackgroundType): String = when (backgroundType) {
    JournalBackgroundType.BLANK -> "空白纸"
    JournalBackgroundType.DOT_GRID -> "点阵纸"
    JournalBackgroundType.LINED -> "横线纸"
    JournalBackgroundType.GRID -> "方格纸"
}

/** Null for a synced page, which needs no status line. */
internal fun journalSyncStateLabel(syncState: JournalSyncState): String? = when (syncState) {
    // Returning null makes the header's ?.let skip the status Text entirely.
    JournalSyncState.SYNCED -> null
    JournalSyncState.PENDING_CREATE -> "待上传"
    JournalSyncState.PENDING_UPDATE -> "待同步"
    JournalSyncState.PENDING_DELETE -> "待删除"
    JournalSyncState.SYNC_ERROR -> "同步失败"
}
