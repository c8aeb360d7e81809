/*
 * Wraps the view model's keep-draft-and-close step as a no-argument callback.
 */
package com.pelvania.mobile.records

internal class KeepDraftAndCloseComposerAction(
  private val viewModel: WorldFeedViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.keepDraftAndCloseComposer()
}
