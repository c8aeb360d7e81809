/*
 * Wraps dismissal of the draft-exit dialog as a no-argument callback object.
 */
package com.pelvania.mobile.records

internal class DismissDraftExitDialogAction(
  private val viewModel: WorldFeedViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.dismissDraftExitDialog()
}
