/*
 * Renders the timeline loading placeholder as a lazy-list item, passing only the personal-mode
 * flag through.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorldFeedLoadingItem(private val personalMode: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        TimelineLoadingState(personalMode = personalMode)
    }
}
