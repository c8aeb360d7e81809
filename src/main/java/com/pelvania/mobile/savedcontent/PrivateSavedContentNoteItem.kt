/*
 * Draws the note body for item with the given colors, as a composable that takes a LazyItemScope
 * and ignores it.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelvania.mobile.app.ListenBondColors

internal class PrivateSavedContentNoteItem(
    private val item: PrivateSavedContentItem,
    private val colors: ListenBondColors,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PrivateSavedContentNoteBody(item = item, colors = colors)
    }
}
