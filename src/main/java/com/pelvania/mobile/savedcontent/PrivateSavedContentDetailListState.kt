/*
 * Each invocation yields a new LazyListState starting at the first item.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyListState

internal object PrivateSavedContentDetailListState : () -> LazyListState {
    override fun invoke(): LazyListState = LazyListState()
}
