/*
 * Function object returning the id of the AiNoteBlock it receives.
 */
package com.pelvania.mobile.savedcontent

private object AiNoteBlockKeyA : (AiNoteBlock) -> Any? {

            override fun invoke(it: AiNoteBlock): Any? = it.id
        }
