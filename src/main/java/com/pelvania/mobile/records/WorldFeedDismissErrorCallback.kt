/*
 * A no-argument callback that asks the view model to dismiss its error.
 */
package com.pelvania.mobile.records

internal class WorldFeedDismissErrorCallback(private val viewModel: WorldFeedViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissError()
    }
}
