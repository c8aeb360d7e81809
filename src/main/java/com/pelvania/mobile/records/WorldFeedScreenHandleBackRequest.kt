/*
 * Adapts internal back handling into a Boolean-to-Boolean callback for back requests.
 */
package com.pelvania.mobile.records

internal class WorldFeedScreenHandleBackRequest(
  private val viewModel: WorldFeedViewModel,
  private val state: WorldUiState,
) : (Boolean) -> Boolean {
  /**
   * The Boolean argument is ignored; the result comes from handleInternalBack using the view model
   * and state given at construction.
   */
  override fun invoke(value: Boolean): Boolean = handleInternalBack(viewModel, state)
}
