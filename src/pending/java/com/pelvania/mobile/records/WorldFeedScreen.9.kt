package com.pelvania.mobile.records

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The timeline meta row shows an entry's location label; the helper below
// picks the active media page index.
@Composable
private fun TimelineMetaRow(entry: WorldEntry) {
  val locationLabel = entry.locationLabel?.takeIf { it.isNotBlank() } ?: return

  Text(
    text = locationLabel,
    color = PairWorldPalette.inkMuted,
    style = MaterialTheme.typography.labelSmall,
  )
}

internal fun activeWorldMediaPage(
  settledPage: Int,
  mediaCount: Int,
): Int? {
  // No media means no page, and coerceIn would throw on the empty range.
  if (mediaCount <= 0) return null
  // For example, page 4 with 3 items gives 2.
  return settledPage.coerceIn(0, mediaCount - 1)
}
