/*
 * Adapts the view model's source-filter toggle into a function taking the chosen filter.
 */
package com.pelvania.mobile.records

private class ToggleSourceFilterAction(
  private val viewModel: WorldFeedViewModel,
) : (WorldSourceFilter) -> Unit {
  override fun invoke(filter: WorldSourceFilter) = viewModel.toggleSourceFilter(filter)
}
