/*
 * Wraps a per-block key function so that it accepts an index into the held list.
 */
package com.pelvania.mobile.savedcontent

internal class AiNoteItemKeySecond(
                private val key: (AiNoteBlock) -> Any,
                private val items: List<AiNoteBlock>,
            ) : (Int) -> Any {
                override fun invoke(index: Int): Any = key(items[index])
            }
