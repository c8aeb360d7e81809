/*
 * Supplies a new LazyListState at its default position on every call, so it can serve as a
 * state-creating function.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyListState

internal object AiNoteListStateFactory : () -> LazyListState {
    override fun invoke(): LazyListState = LazyListState()
}
