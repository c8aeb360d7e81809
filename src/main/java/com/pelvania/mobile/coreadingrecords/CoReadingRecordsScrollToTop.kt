/*
 * Jumps the lazy list to its first item without animating.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollCoReadingRecordsToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
