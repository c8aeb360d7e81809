/*
 * Index callback that ignores its argument and does nothing.
 */
package com.pelvania.mobile.savedcontent

internal object AiNoteSheetIndexAction : (Int) -> Unit {

        override fun invoke(index: Int) {
        }
    }
