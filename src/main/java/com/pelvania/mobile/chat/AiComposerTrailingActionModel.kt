/*
 * Pairs a ChatGlyph to draw with the AiComposerTrailingAction it stands for.
 */
package com.pelvania.mobile.chat

internal data class AiComposerTrailingActionModel(
    val glyph: ChatGlyph,
    val action: AiComposerTrailingAction,
)
