/*
 * Returns the keys of the list items currently laid out as visible, in their layout order.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyListState

private class VisibleItemKeysAction(
    private val listState: LazyListState
) : () -> List<Any> {
    override fun invoke(): List<Any> =
        listState.layoutInfo.visibleItemsInfo.map { it.key }
}
