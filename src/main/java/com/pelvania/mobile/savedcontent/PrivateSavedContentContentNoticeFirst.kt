/*
 * Shows the message as an inline notice in a lazy list item, always passing true as the second
 * argument.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * invoke extends LazyItemScope, so it can only be called from inside a lazy list item block.
 */
internal class PrivateSavedContentContentNoticeFirst(
    private val message: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PrivateSavedContentInlineNotice(message, true)
    }
}
