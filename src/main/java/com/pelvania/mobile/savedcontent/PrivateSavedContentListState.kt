/*
 * Returns a new LazyListState on each call, scrolled to the first item.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyListState

internal object PrivateSavedContentListState : () -> LazyListState {
    override fun invoke(): LazyListState {
        return LazyListState()
    }
}
