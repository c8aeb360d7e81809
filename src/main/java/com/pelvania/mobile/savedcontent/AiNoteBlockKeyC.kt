/*
 * Function object that yields a block's id as its result.
 */
package com.pelvania.mobile.savedcontent

private object AiNoteBlockKeyC : (AiNoteBlock) -> Any? {

                override fun invoke(it: AiNoteBlock): Any? = it.id
            }
