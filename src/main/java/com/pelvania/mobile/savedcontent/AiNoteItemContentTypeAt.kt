/*
 * Turns a per-block content-type function into one taking an index into the held list.
 */
package com.pelvania.mobile.savedcontent

internal class AiNoteItemContentTypeAt(
                private val contentType: (AiNoteBlock) -> Any?,
                private val items: List<AiNoteBlock>,
            ) : (Int) -> Any? {
                override fun invoke(index: Int): Any? = contentType(items[index])
            }
