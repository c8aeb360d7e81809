/*
 * A lazy-list item that shows the filter segment with the current filter from the UI state.
 * Selections go through CountdownListScreenFilterAction, which drops them while the surface is
 * inactive.
 */
package com.pelvania.mobile.countdown

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.CountdownListFilterItem(
    state: State<CountdownUiState>,
    isActiveSurface: Boolean,
    viewModel: CountdownViewModel,
) {
    // Reading state.value during composition means this item recomposes whenever the UI state
    // changes.
    CountdownFilterSegment(
        selected = state.value.filter,
        onSelected = CountdownListScreenFilterAction(isActiveSurface, viewModel),
    )
}
