/*
 * Turns a per-block key function into one taking an index, looking up the block first.
 */
package com.pelvania.mobile.savedcontent

internal class AiNoteItemKeyAt(
                private val key: (AiNoteBlock) -> Any,
                private val items: List<AiNoteBlock>,
            ) : (Int) -> Any {
                override fun invoke(index: Int): Any = key(items[index])
            }
