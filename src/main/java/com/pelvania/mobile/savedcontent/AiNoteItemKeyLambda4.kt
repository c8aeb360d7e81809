/*
 * Index-based key function: finds the block at the index and applies the wrapped key.
 */
package com.pelvania.mobile.savedcontent

internal class AiNoteItemKeyLambda4(
                private val key: (AiNoteBlock) -> Any,
                private val items: List<AiNoteBlock>,
            ) : (Int) -> Any {

                override fun invoke(index: Int): Any = key(items[index])
            }
