/*
 * Cleans caption edits before passing them on: "\r\n" and lone '\r' become '\n', then the text is
 * cut to 40 characters.
 */
package com.pelvania.mobile.lifecapsule.coshoot

internal class CaptionEditorTextChange(
    private val onValueChange: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        onValueChange(
            it.replace("\r\n", "\n")
                .replace('\r', '\n')
                .take(40)
        )
    }
}
