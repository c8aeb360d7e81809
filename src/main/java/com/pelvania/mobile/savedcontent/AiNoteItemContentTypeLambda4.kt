/*
 * Wraps a per-block content-type function so callers pass an index instead of a block.
 */
package com.pelvania.mobile.savedcontent

internal class AiNoteItemContentTypeLambda4(
                private val contentType: (AiNoteBlock) -> Any?,
                private val items: List<AiNoteBlock>,
            ) : (Int) -> Any? {

                override fun invoke(index: Int): Any? = contentType(items[index])
            }
