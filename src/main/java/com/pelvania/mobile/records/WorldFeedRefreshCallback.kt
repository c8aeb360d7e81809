/*
 * A no-argument callback that asks the view model to refresh.
 */
package com.pelvania.mobile.records

internal class WorldFeedRefreshCallback(private val viewModel: WorldFeedViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
