/*
 * Wraps the view model's draft-discard-and-close step as a no-argument callback.
 */
package com.pelvania.mobile.records

internal class DiscardDraftAndCloseComposerAction(
  private val viewModel: WorldFeedViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.discardDraftAndCloseComposer()
}
