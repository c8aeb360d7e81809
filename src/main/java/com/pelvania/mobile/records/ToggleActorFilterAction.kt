/*
 * Adapts the view model's actor-filter toggle into a function taking the chosen filter.
 */
package com.pelvania.mobile.records

private class ToggleActorFilterAction(
  private val viewModel: WorldFeedViewModel,
) : (WorldActorFilter) -> Unit {
  override fun invoke(filter: WorldActorFilter) = viewModel.toggleActorFilter(filter)
}
