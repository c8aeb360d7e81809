/*
 * A flow collector that calls the view model's `loadMore` for each true value and ignores false
 * ones.
 */
package com.pelvania.mobile.records

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val viewModel: WorldFeedViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.loadMore()
        }
    }
}
