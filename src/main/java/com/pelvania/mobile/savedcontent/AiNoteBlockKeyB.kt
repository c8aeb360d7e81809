/*
 * Maps each AiNoteBlock to its id, ignoring every other field.
 */
package com.pelvania.mobile.savedcontent

private object AiNoteBlockKeyB : (AiNoteBlock) -> Any? {

            override fun invoke(it: AiNoteBlock): Any? = it.id
        }
