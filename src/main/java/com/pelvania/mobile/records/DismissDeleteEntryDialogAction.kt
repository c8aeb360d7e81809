package com.pelvania.mobile.records

/**
 * Action object that calls dismissDeleteEntryDialog on the view model.
 */
private class DismissDeleteEntryDialogAction(
  private val viewModel: WorldFeedViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.dismissDeleteEntryDialog()
}
