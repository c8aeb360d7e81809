/*
 * Shows an inline notice with the first non-null message: the state's error first, then the
 * deep-link-missing message, then the playback error.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CoReadingModernListNotice(
 private val state: CoReadingRecordsUiState,
 private val deepLinkMissingMessage: String?,
 private val playbackErrorMessage: String?,
) {
 @Composable
 operator fun invoke(
  lazyItemScope: LazyItemScope,
 ) {
  // requireNotNull throws IllegalArgumentException when all three messages are null, so this item
  // must be emitted only when one of them is set.
  CoReadingModernInlineNotice(
   requireNotNull(state.errorMessage ?: deepLinkMissingMessage ?: playbackErrorMessage),
  )
 }
}
