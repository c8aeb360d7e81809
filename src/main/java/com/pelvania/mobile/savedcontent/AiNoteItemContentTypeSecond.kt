/*
 * Resolves an index to its block in the held list, then returns that block's content type.
 */
package com.pelvania.mobile.savedcontent

internal class AiNoteItemContentTypeSecond(
                private val contentType: (AiNoteBlock) -> Any?,
                private val items: List<AiNoteBlock>,
            ) : (Int) -> Any? {
                override fun invoke(index: Int): Any? = contentType(items[index])
            }
