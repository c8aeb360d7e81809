/*
 * Renders the block found at the given index of the held list as an AiNoteBlockCard.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AiNoteItemContentSecond(
                private val items: List<AiNoteBlock>,
            ) {
                @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
                    // Throws when the index is out of range.
                    val block = items[index]
                    AiNoteBlockCard(block = block)
                }
            }
