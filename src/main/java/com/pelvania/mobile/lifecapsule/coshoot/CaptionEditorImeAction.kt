/*
 * Handles the keyboard Done action by calling onSave, but only when the saving flag captured at
 * construction is false.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.text.KeyboardActionScope

internal class CaptionEditorImeAction(
    private val saving: Boolean,
    private val onSave: () -> Unit
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        if (!saving) onSave()
    }
}
