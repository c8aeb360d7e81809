/*
 * Wraps the view model's delete confirmation as a reusable no-argument callback.
 */
package com.pelvania.mobile.records

internal class ConfirmDeleteEntryAction(
  private val viewModel: WorldFeedViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.confirmDeleteEntry()
}
