/*
 * Renders the message at a given index of items as a PrivateSavedContentDetailMessage. It passes
 * along the shared item, both participants' names and avatars, and colors, all fixed at
 * construction.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelvania.mobile.app.ListenBondColors

class IndexedMessageItem(
    private val items: List<PrivateSavedContentMessage>,
    private val item: PrivateSavedContentItem,
    private val currentDisplayName: String,
    private val currentAvatarUrl: String?,
    private val counterpartyDisplayName: String,
    private val counterpartyAvatarUrl: String?,
    private val colors: ListenBondColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items. The LazyItemScope argument is never used, and the same
        // index is passed on so the detail view knows the message's position.
        val message = items[index]
        PrivateSavedContentDetailMessage(
            item = item,
            message = message,
            index = index,
            currentDisplayName = currentDisplayName,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyDisplayName = counterpartyDisplayName,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
            colors = colors,
        )
    }
}
