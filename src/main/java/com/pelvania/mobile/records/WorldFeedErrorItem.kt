/*
 * Renders a lazy-list error card: retry refreshes the view model, and dismiss clears its error.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorldFeedErrorItem(
    private val personalMode: Boolean,
    private val viewModel: WorldFeedViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // A null error message is shown as empty text, and the title switches between personal and
        // shared wording by mode.
        TimelineFeedbackCard(
            title = if (personalMode) "暂时还没接到新的个人动态" else "暂时还没接到新的共同动态",
            message = viewModel.errorMessage.orEmpty(),
            actionLabel = "重试",
            onAction = WorldFeedRefreshCallback(viewModel),
            onDismiss = WorldFeedDismissErrorCallback(viewModel),
        )
    }
}
