/*
 * Forwards each entry id it receives to the view model's delete request.
 */
package com.pelvania.mobile.records

internal class WorldFeedDeleteCallback(private val viewModel: WorldFeedViewModel) : Function1<String, Unit> {
    override fun invoke(entryId: String) {
        viewModel.requestDeleteEntry(entryId)
    }
}
