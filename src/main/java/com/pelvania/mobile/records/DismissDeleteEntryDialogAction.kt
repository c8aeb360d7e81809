/*
 * Wraps dismissal of the delete-entry dialog as a no-argument callback object.
 */
package com.pelvania.mobile.records

internal class DismissDeleteEntryDialogAction(
  private val viewModel: WorldFeedViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.dismissDeleteEntryDialog()
}
