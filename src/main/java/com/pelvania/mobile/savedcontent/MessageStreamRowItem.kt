/*
 * Renders the stream row at a given index of items through PrivateSavedContentMessageStreamRow. It
 * passes the shared item and both participants' display names and avatar URLs, all fixed at
 * construction. Unlike IndexedMessageItem, it passes no colors and no index. An index outside
 * items throws, and the LazyItemScope argument is ignored.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MessageStreamRowItem(
    private val items: List<PrivateSavedContentMessageStreamItem>,
    private val item: PrivateSavedContentItem,
    private val currentDisplayName: String,
    private val currentAvatarUrl: String?,
    private val counterpartyDisplayName: String,
    private val counterpartyAvatarUrl: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        PrivateSavedContentMessageStreamRow(
            row = items[index],
            item = item,
            currentDisplayName = currentDisplayName,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyDisplayName = counterpartyDisplayName,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
        )
    }
}
