/*
 * Lazy-list item body that fetches the block at an index and renders it as a card.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AiNoteItemContent(
                private val items: List<AiNoteBlock>,
            ) {
                @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
                    // Throws if the index is out of range.
                    val block = items[index]
                    AiNoteBlockCard(block = block)
                }
            }
