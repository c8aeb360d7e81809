/*
 * A separate enum type with the same three values as AiComposerTrailingAction.
 */
package com.pelvania.mobile.chat

internal enum class AiOnlyComposerTrailingAction {
    SEND,
    CLOSE_VOICE,
    NONE,
}
