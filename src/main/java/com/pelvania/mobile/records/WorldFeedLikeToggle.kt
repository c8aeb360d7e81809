/*
 * Turns an entry id into a like toggle on the view model, paired with the profile name fixed at
 * construction.
 */
package com.pelvania.mobile.records

internal class WorldFeedLikeToggle(
    private val viewModel: WorldFeedViewModel,
    private val currentProfileName: String,
) : Function1<String, Unit> {
    override fun invoke(entryId: String) {
        viewModel.toggleLike(
            entryId = entryId,
            currentProfileName = currentProfileName,
        )
    }
}
