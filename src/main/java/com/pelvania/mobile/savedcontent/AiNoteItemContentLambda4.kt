/*
 * Item body for a lazy list: looks up the block by index, then draws its card.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AiNoteItemContentLambda4(
                private val items: List<AiNoteBlock>,
            ) {
                @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
                    // An index outside items' bounds throws here.
                    val block = items[index]

                    AiNoteBlockCard(block = block)
                }
            }
